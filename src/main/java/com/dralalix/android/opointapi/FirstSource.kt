package com.dralalix.android.opointapi

/**
 * Id and site name of a source.
 */
data class FirstSource(
        val id: Long,
        val sitename: String)
