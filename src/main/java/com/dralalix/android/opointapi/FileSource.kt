package com.dralalix.android.opointapi

/**
 * Name, url and site name of a file source.
 */
data class FileSource(
        val name: String,
        val url: String,
        val sitename: String
)
