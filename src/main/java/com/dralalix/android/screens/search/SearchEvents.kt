/*
 * Input streams for the search screen: each filter-navigation event carries the current
 * SearchFilter plus the FilterType to edit, while the date, articles and hint events carry less.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.FilterType
import kotlin.Pair
import rx.Observable

interface SearchEvents {
    val goToSourceFilter: Observable<Pair<SearchFilter, FilterType>>
    val goToCountryFilter: Observable<Pair<SearchFilter, FilterType>>
    val goToChannelFilter: Observable<Pair<SearchFilter, FilterType>>
    val goToLanguageFilter: Observable<Pair<SearchFilter, FilterType>>
    val goToProfileFilter: Observable<Pair<SearchFilter, FilterType>>
    /**
     * Date navigation carries no FilterType, only the current filter.
     */
    val goToDateFilter: Observable<SearchFilter>
    val goToArticles: Observable<SearchFilter>
    val showHints: Observable<Unit>
}
