/*
 * Holds header text, possibly null, plus a matches flag, with the same two fields as DocumentBody.
 */
package com.dralalix.android.opointapi

data class DocumentHeader(
    val text: String?,
    val matches: Boolean
)
