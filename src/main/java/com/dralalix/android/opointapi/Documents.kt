package com.dralalix.android.opointapi

/**
 * Holds a list of documents.
 */
data class Documents(val document: List<Document>)
