/*
 * Holds the list of search tags chosen as a filter.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class TagSearchFilter(tags: List<Filter.SearchTag>) {
    val tags: List<Filter.SearchTag> = tags
}
