/*
 * Immutable value record for one filter: eight String fields plus a Long weight, compared by
 * value.
 */
package com.dralalix.android.model

data class FilterData(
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
