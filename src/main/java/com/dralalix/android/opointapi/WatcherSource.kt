/*
 * Data class with value equality, holding an id, a Long count and an Int active value.
 */
package com.dralalix.android.opointapi

data class WatcherSource(
    val cnt: Long,
    val active: Int,
    val id: Long
)
