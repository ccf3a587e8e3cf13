/*
 * Builds the source-list model for a search filter and handles leaving the source screen. Four
 * fetch streams feed the model: a first load triggered by the store's first cached emission,
 * searches by term, paging by offset, and refreshes. Each stream runs Task.GetSources through the
 * given interpreter and writes results to the store together with the filter's URL fields. The
 * streams are merged and consecutive equal results are dropped. fromSource turns the first
 * goToSearch event into a backstack whose Search screen carries the chosen filters.
 */
package opoint.screens

import com.dralalix.android.model.FiltersContainer.Sources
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
import com.dralalix.functional.asSingle
import com.dralalix.functional.success
import opoint.Store
import rx.Observable
import rx.Single

/**
 * Arguments follow the order used below: source list, search term, offset.
 */
val defaultSources = Sources(emptyList(), " ", "site")

fun sourceModel(sources: Sources, filters: SearchFilter, store: Store, execute: TaskInterpreter, events: SourceEvents): SourceModel {
    // take(1) makes only the first store emission start a fetch; the cached value is used as a
    // trigger and is not itself emitted.
    val initialSources = store
            .loadSources()
            .take(1)
            .flatMap({
                execute(Task.GetSources(sources, filters))
                        .doOnNext({ store.cacheSources(it to filters.toFilterUrlFields()) })
            })

    // Each term event fetches with the event's own Sources, and every result, failures included,
    // is cached.
    val loadedWithTerm: Observable<Result<OpointApiError, Sources>> = events
            .loadWithTerm
            .flatMap({ execute(Task.GetSources(it, filters)).doOnNext({ store.cacheSources(it to filters.toFilterUrlFields()) }) })

    val loadedWithOffset: Observable<Result<OpointApiError, Sources>> = events
            .loadMoreWithOffset
            .flatMap { currentSources ->
                execute(Task.GetSources(currentSources, filters)).doOnNext {
                    // Only a successful page with a new offset is cached, and it is cached as the
                    // accumulated list rather than the page alone.
                    if (it is Result.Success && currentSources.offset != it.value.offset) {
                        store.cacheSources(
                                Sources(
                                        currentSources.sources + it.value.sources,
                                        currentSources.searchTerm,
                                        it.value.offset
                                ).success<Sources>()
                                        to filters.toFilterUrlFields()
                        )
                    }
                }.map {
                    // Append the fetched page only when the offset has moved on
                    if (it is Result.Success) {
                        // Example: 20 items at offset "a" plus a page of 10 items ending at offset
                        // "b" gives 30 items at offset "b". If the offset is still "a", the page
                        // is not appended.
                        if (currentSources.offset != it.value.offset) {
                            Sources(
                                    currentSources.sources + it.value.sources,
                                    currentSources.searchTerm,
                                    it.value.offset
                            ).success<Sources>()
                        } else {
                            Sources(
                                    currentSources.sources,
                                    currentSources.searchTerm,
                                    it.value.offset
                            ).success<Sources>()
                        }
                    } else {
                        // Errors pass through unchanged so subscribers of the model still receive
                        // them.
                        it
                    }
                }
            }

    val refreshed = events
            .refresh
            .flatMap {
                // A refresh always refetches with the sources given to sourceModel, not the latest
                // paged or searched state.
                execute(Task.GetSources(sources, filters))
            }
            .doOnNext {
                store.cacheSources(
                        it to filters.toFilterUrlFields()
                )
            }

    // distinctUntilChanged compares whole Result values, so an identical result that directly
    // follows another is not emitted again.
    val model = Observable
            .merge(
                    initialSources,
                    refreshed,
                    loadedWithOffset,
                    loadedWithTerm
            )
            .distinctUntilChanged()

    return SourceModel(model)
}

fun fromSource(history: Backstack, events: SourceEvents): Single<Backstack> {
    // The top entry is dropped, and the screen beneath it is rebuilt with the new filters while
    // its fromArticlesScreen flag is kept.
    val goToSearch = events.goToSearch.asSingle.map { filters ->
        history
                .drop()
                .replaceCurrent({
                    if (it is Screen.Search) {
                        Screen.Search(filters, it.fromArticlesScreen)
                    } else {
                        // If the screen left on top is not Search, the exception fails the
                        // returned Single.
                        throw IllegalStateException("Screen is not applicable")
                    }
                })
    }

    return goToSearch
}
