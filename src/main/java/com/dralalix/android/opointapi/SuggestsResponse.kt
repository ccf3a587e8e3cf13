/*
 * Holds the suggestion items, the search string, and next_offset, which is kept as a String.
 */
package com.dralalix.android.opointapi

class SuggestsResponse (
        val results: List<SuggestItem>,
        val search: String,
        val next_offset: String
)
