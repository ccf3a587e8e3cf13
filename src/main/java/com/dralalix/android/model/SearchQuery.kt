/*
 * Groups expressions, parameters and search term strings into one immutable query value.
 */
package com.dralalix.android.model

data class SearchQuery(
    val expressions: List<Expression>,
    val params: Params,
    val searchTerms: List<String>
)
