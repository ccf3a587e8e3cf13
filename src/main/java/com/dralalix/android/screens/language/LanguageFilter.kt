/*
 * Builds the language screen's data stream and its exit back to search. languageModel turns the
 * first store emission and the refresh, search-term and load-more events into language fetches
 * through the task interpreter. It caches results paired with the current filters' URL fields and
 * merges them into the single stream held by LanguageModel. fromLanguage waits on a goToSearch
 * event and rewrites the backstack so the search screen carries the chosen filter.
 */
package com.dralalix.android.screens.language

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.drop
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.toFilterUrlFields
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Result
import com.dralalix.functional.Result.Success
import com.dralalix.functional.asSingle
import com.dralalix.functional.success
import opoint.Store
import rx.Observable
import rx.Single

fun languageModel(languages: FiltersContainer.Languages, filters: SearchFilter, store: Store, execute: TaskInterpreter, events: LanguageEvents): LanguageModel {
    // Waits only for the first value from the store, ignores that value and fetches with the
    // languages passed in; every result, success or failure, is cached paired with the filters'
    // URL fields.
    val initial = store.loadLanguages().take(1).flatMap { execute(Task.GetLanguages(languages, filters)).doOnNext { store.cacheLanguages(it to filters.toFilterUrlFields()) } }
    // Each new term starts its own fetch; flatMap lets overlapping fetches all emit, in the order
    // they finish.
    val loadWithTerm = events.loadWithTerm.flatMap { term -> execute(Task.GetLanguages(term, filters)).doOnNext { store.cacheLanguages(it to filters.toFilterUrlFields()) } }
    // Appends the next page to the languages already loaded when the offset has moved on
    val loadMore = events.loadMoreWithOffset.flatMap { currentLanguages -> execute(Task.GetLanguages(currentLanguages, filters))
            .doOnNext {
                // Only a successful page whose offset differs from the current one is cached,
                // stored as the old list followed by the new languages.
                if (it is Success && currentLanguages.offset != it.value.offset)
                    store.cacheLanguages(FiltersContainer.Languages(currentLanguages.languages + it.value.languages, currentLanguages.searchTerm, it.value.offset).success() to filters.toFilterUrlFields())
            }
            .map { if (it is Success) {
                // Example: 20 loaded languages and a response at a new offset carrying 10 more
                // give 30 languages with the new offset. An unchanged offset keeps the 20 and
                // drops the response's languages. Failures pass through unchanged.
                if (currentLanguages.offset != it.value.offset)
                    FiltersContainer.Languages(currentLanguages.languages + it.value.languages, currentLanguages.searchTerm, it.value.offset).success() else
                    FiltersContainer.Languages(currentLanguages.languages, currentLanguages.searchTerm, it.value.offset).success()
            } else it
    } }
    // Refresh always refetches with the languages given to languageModel, not the latest term or
    // page.
    val refresh = events.refresh.flatMap { execute(Task.GetLanguages(languages, filters)) }.doOnNext { store.cacheLanguages(it to filters.toFilterUrlFields()) }
    // distinctUntilChanged drops a result equal to the one emitted just before it, whichever
    // source produced either.
    val loaded: Observable<Result<OpointApiError, FiltersContainer.Languages>> = Observable.merge(refresh, initial, loadMore, loadWithTerm).distinctUntilChanged()
    return LanguageModel(loaded)
}

val defaultLanguages = FiltersContainer.Languages(emptyList(), " ", "lang")

/**
 * Calls drop on the history, then replaceCurrent on what remains, using the filter from the
 * goToSearch event that asSingle yields.
 */
fun fromLanguage(history: Backstack, events: LanguageEvents): Single<Backstack> {
    return events.goToSearch.asSingle.map { filter ->
        val currentBackstack = history.drop()
        currentBackstack.replaceCurrent {
            // Throws IllegalStateException unless the screen replaced here is a search screen; the
            // new search keeps that screen's fromArticlesScreen flag.
            check(it is Screen.Search) { "Screen is not applicable" }
            Screen.Search(filter, it.fromArticlesScreen)
        }
    }
}
