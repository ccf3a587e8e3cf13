/*
 * Pairs a list of expression requests with one set of search parameters.
 */
package com.dralalix.android.opointapi

data class SearchRequest(
        val expressions: List<ExpressionRequest>,
        val params: ParamsRequest
)
