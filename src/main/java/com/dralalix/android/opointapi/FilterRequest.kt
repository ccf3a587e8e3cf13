package com.dralalix.android.opointapi

/**
 * A single filter of a search line.
 */
data class FilterRequest(
        val id: String,
        val name: String,
        val url: String,
        val accessGroup: String,
        val type: String,
        val lang: String,
        val meta: String,
        val match: String,
        val weight: Long
)
