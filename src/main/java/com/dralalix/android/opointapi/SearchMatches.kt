/*
 * Wraps exactly one non-null SearchMatch in a data class that compares by value.
 */
package com.dralalix.android.opointapi

data class SearchMatches(
        val search_match: SearchMatch
)
