package com.dralalix.android.opointapi

/**
 * Summary of a document together with a flag telling whether it matches.
 * The text is null when there is no summary.
 */
data class DocumentSummary(
        val text: String?,
        val matches: Boolean)
