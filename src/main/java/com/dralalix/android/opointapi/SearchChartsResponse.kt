/*
 * Wraps exactly one SearchChartsResult, which carries the documents and the aspect set.
 */
package com.dralalix.android.opointapi

data class SearchChartsResponse(
        val searchresult: SearchChartsResult
)
