/*
 * Pairs a non-null text label with three Boolean flags: hastext, clip and haslogo.
 */
package com.dralalix.android.opointapi

data class DocumentMediaType(
    val hastext: Boolean,
    val text: String,
    val clip: Boolean,
    val haslogo: Boolean
)
