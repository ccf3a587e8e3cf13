/*
 * Holds the sources to exclude and to include, as separate lists.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class SourceSearchFilter(
    val  excluded : List<Filter.Source>,
    val included : List<Filter.Source>
) {
}
