/*
 * Pairs a name with a Double position and a separate Long videoPosition.
 */
package com.dralalix.android.model

data class MatcheWithPosition(
    val name: String,
    val position: Double,
    val videoPosition: Long
)
