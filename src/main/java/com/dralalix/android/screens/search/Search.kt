/*
 * Defines the blank search state and the search screen's logic: a hint-visibility stream driven by
 * a counter kept in the store, a semicolon-separated text form of the list filters, and navigation
 * that turns screen events into a new backstack. fromSearch merges the separate event streams in
 * SearchEvents, so whichever fires produces the next history.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.DateTimeValue
import com.dralalix.android.model.Filter
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.push
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.functional.asSingle
import opoint.Store
import opoint.screens.toSearchQuery
import rx.Observable
import rx.Single

/**
 * With 20, hint counts 0, 20 and 40 show hints, while 1 through 19 do not.
 */
val showHintPeriod = 20


/**
 * Every list is empty and both dates are NotSelected, so isEmpty() is true for this value.
 */
val emptySearchFilter = SearchFilter(
    terms = emptyList(),
    tag = TagSearchFilter(
        tags = emptyList()
    ),
    profile = ProfileSearchFilter(
        excluded = emptyList(),
        included = emptyList()
    ),
    country = CountrySearchFilter(
        excluded = emptyList(),
        included = emptyList()
    ),
    channel = ChannelSearchFilter(
        excluded = emptyList(),
        included = emptyList()
    ),
    language = LanguageSearchFilter(
        excluded = emptyList(),
        included = emptyList()
    ),
    source = SourceSearchFilter(
        excluded = emptyList(),
        included = emptyList()
    ),
    date = DateSearchFilter(
        from = DateTimeValue.NotSelected,
        to = DateTimeValue.NotSelected
    )
)


/**
 * The initial flag is computed once per call, but its doOnNext runs for each subscriber, so every
 * subscription calls hideSearchHint when that flag is false. Each showHints event calls
 * hideSearchHint before rereading the count.
 */
fun searchModel(
        store: Store,
        searchFilter: SearchFilter,
        events: SearchEvents
): SearchModel {


    // The hint is shown only when the hint count is a multiple of showHintPeriod
    val showHints =  Observable.merge(
            events.showHints.map { store.hideSearchHint() }
                    .map{store.countOfSearchHint() % showHintPeriod == 0},
            Observable.just( store.countOfSearchHint() % showHintPeriod == 0 ).doOnNext { if (!it) {store.hideSearchHint()} }
    )


    return SearchModel(
            searchFilter = searchFilter,
            showHints = showHints
    )
}


/**
 * Included and excluded entries are rendered alike, in the order profile, channel, source,
 * language, country; terms, tags and dates are skipped. One profile with id 5 and one country with
 * id 7 give "profile:  5;country:  7 /", and an empty filter gives " /".
 */
fun SearchFilter.toFilterUrlFields(): String =
    StringBuilder().append(
        ((profile.excluded + profile.included).map { "profile:  ${it.id}" }
                + (channel.excluded + channel.included).map { "channel:  ${it.data.id}" }
                + (source.excluded + source.included).map { "source:   ${it.data.id}" }
                + (language.excluded + language.included).map { "language: ${it.data.id}" }
                + (country.excluded + country.included).map { "country:  ${it.data.id}" })
            .joinToString(separator = ";") { it }
    ).append(" /").toString()


/**
 * Each stream builds on the history passed in; date events carry only the filter, the others a
 * filter and a filter type.
 */
fun fromSearch(history: Backstack, events: SearchEvents): Single<Backstack> = Observable.merge(
        events.goToProfileFilter
                .map { (searchFilter, filterType) -> history.push(Screen.ProfileFilter(searchFilter, filterType)) },
        events.goToCountryFilter
                .map { (searchFilter, filterType) -> history.push(Screen.CountryFilter(searchFilter, filterType)) },
        events.goToChannelFilter
                .map { (searchFilter, filterType) -> history.push(Screen.ChannelFilter(searchFilter, filterType)) },
        events.goToLanguageFilter
                .map { (searchFilter, filterType) -> history.push(Screen.LanguageFilter(searchFilter, filterType)) },
        events.goToDateFilter
                .map { searchFilter -> history.push(Screen.DateFilter(searchFilter)) },
        events.goToSourceFilter
                .map { (searchFilter, filterType) -> history.push(Screen.SourceFilter(searchFilter, filterType)) },
        events.goToArticles
                .map { searchFilter ->
                    val history2 = history.replaceCurrent {
					println("deletujem")
                        // Replacing the current entry leaves the latest filter on the search
                        // screen beneath Articles; fromArticlesScreen is kept only if that entry
                        // was already a Search screen.
                        when (it) {
                            is Screen.Search -> Screen.Search(filter = searchFilter, fromArticlesScreen = it.fromArticlesScreen)
                            else -> Screen.Search(filter = searchFilter, fromArticlesScreen = false)
                        }
                    }
				// Articles gets Filter.None, so the selection reaches it only through this query.
				val filter = searchFilter.toSearchQuery(false)
                    history2.push(Screen.Articles( filter = Filter.None, query = filter, position = 0, refreshOnInit = false))

                }
).asSingle
