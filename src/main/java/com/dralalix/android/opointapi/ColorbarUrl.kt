/*
 * Pairs a link string with a Long unix_timestamp value.
 */
package com.dralalix.android.opointapi

data class ColorbarUrl(
    val unix_timestamp: Long,
    val link: String
)
