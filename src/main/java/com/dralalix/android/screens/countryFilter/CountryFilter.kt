/*
 * Builds the country filter screen's result stream and its way back to search. countryModel turns
 * four triggers into GetCountries requests run through execute: the first store emission, refresh,
 * a term search, and load-more. It writes their results to the store as a pair with the filter's
 * URL fields, and merges them into the stream CountryModel exposes. fromCountry turns a goToSearch
 * event into a rewritten backstack whose search screen holds the chosen filter.
 */
package com.dralalix.android.screens.countryFilter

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
import com.dralalix.functional.asSingle
import opoint.Store
import rx.Observable
import rx.Single

fun countryModel(
  countries: FiltersContainer.Countries,
  filters: SearchFilter,
  store: Store,
  execute: TaskInterpreter,
  events: CountryEvents
): CountryModel {
  // Only the first store emission is taken, and its value is ignored: it just triggers one fetch
  // with the countries passed in. Every result, success or error, is cached.
  val loadFromCache: Observable<Result<OpointApiError, FiltersContainer.Countries>> = store.loadCountries()
    .take(1)
    .flatMap { execute(Task.GetCountries(countries, filters)) }
    .doOnNext { store.cacheCountries(Pair(it, filters.toFilterUrlFields())) }

  // Each term event is sent as given; flatMap lets overlapping requests finish out of order.
  val fromSearchFilter: Observable<Result<OpointApiError, FiltersContainer.Countries>> = events.loadWithTerm
    .flatMap { execute(Task.GetCountries(it, filters)) }
    .doOnNext { store.cacheCountries(Pair(it, filters.toFilterUrlFields())) }

  val fromOffset: Observable<Result<OpointApiError, FiltersContainer.Countries>> = events.loadMoreWithOffset
    .flatMap { currentCountries ->
      execute(Task.GetCountries(currentCountries, filters))
        .doOnNext { countries ->
          if (countries is Result.Success && currentCountries.offset != countries.value.offset) {
            store.cacheCountries(
              Result.Success(
                FiltersContainer.Countries(
                  countries = currentCountries.countries + countries.value.countries,
                  offset = countries.value.offset,
                  searchTerm = currentCountries.searchTerm
                )
              ) to filters.toFilterUrlFields()
            )
          }
        }.map { countries ->
          if (countries is Result.Success) {
            if (currentCountries.offset != countries.value.offset) {
              Result.Success(
                FiltersContainer.Countries(
                  countries = currentCountries.countries + countries.value.countries,
                  offset = countries.value.offset,
                  searchTerm = currentCountries.searchTerm
                )
              )
            } else {
              Result.Success(
                FiltersContainer.Countries(
                  countries = currentCountries.countries,
                  offset = countries.value.offset,
                  searchTerm = currentCountries.searchTerm
                )
              )
            }
          } else {
            countries
          }
        }
    }

  // Refresh restarts from the countries passed to countryModel, not from the list on screen.
  val fromRefresh: Observable<Result<OpointApiError, FiltersContainer.Countries>> = events.refresh
    .flatMap { execute(Task.GetCountries(countries, filters)) }
    .doOnNext { store.cacheCountries(it to filters.toFilterUrlFields()) }

  // Consecutive results that compare equal are emitted only once.
  val countryUiModel: Observable<Result<OpointApiError, FiltersContainer.Countries>> = Observable.merge(
    loadFromCache,
    fromRefresh,
    fromOffset,
    fromSearchFilter
  ).distinctUntilChanged()

  return CountryModel(countries = countryUiModel)
}

/**
 * Waits for goToSearch, then applies drop() and replaceCurrent to history to produce the new
 * backstack.
 */
fun fromCountry(history: Backstack, events: CountryEvents): Single<Backstack> {
  val fromSearch: Single<Backstack> = events.goToSearch
    .asSingle
    .map { searchFilter ->
      history
        .drop()
        .replaceCurrent { screen ->
          if (screen !is Screen.Search) {
            // The current screen after drop() must be a search screen; any other fails the
            // returned Single with this exception.
            throw IllegalStateException("Screen is not applicable")
          } else {
            // Only the filter is replaced; fromArticlesScreen is carried over.
            Screen.Search(
              filter = searchFilter,
              fromArticlesScreen = screen.fromArticlesScreen
            )
          }
        }
    }
  return fromSearch
}

/**
 * An empty country list, so a load-more from it yields just the fetched page.
 */
val defaultCountries = FiltersContainer.Countries(
  countries = listOf(),
  searchTerm = " ",
  offset = "geo"
)
