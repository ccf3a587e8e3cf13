/*
 * Groups one page of article results with its search terms.
 */
package com.dralalix.android.model

data class Articles( val articles: List<Article>,
                     val searchTerms: List<String>,
                     val nextPage: String,
                     val watchId: Long)
