/*
 * Wraps exactly one SearchResult, held in the property searchresult.
 */
package com.dralalix.android.opointapi

data class SearchResponse(
        val searchresult: SearchResult
)
