/*
 * Describes one colorbar entry, and only its url may be null.
 */
package com.dralalix.android.opointapi

data class ColorbarItem(
    val maxlength: Long,
    val from: String,
    val url: ColorbarUrl?,
    val color: Int
)
