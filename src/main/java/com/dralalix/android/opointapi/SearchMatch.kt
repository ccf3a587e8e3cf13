/*
 * Describes one match by its text, an integer color and a type string.
 */
package com.dralalix.android.opointapi

data class SearchMatch(
        val text: String,
        val color: Int,
        val type: String
)
