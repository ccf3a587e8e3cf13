/*
 * Pairs the current search filter with a hint-visibility stream.
 */
package com.dralalix.android.screens.search

import rx.Observable

data class SearchModel(
        val searchFilter: SearchFilter,
        val showHints: Observable<Boolean>
)
