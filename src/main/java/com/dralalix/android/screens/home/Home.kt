/*
 * Builds the home screen's state and navigation. homeModel turns HomeEvents into the streams of a
 * HomeModel, running each remote request through the TaskInterpreter and writing what it emits
 * into the Store. fromHome turns the same events into a new Backstack. Profiles and tags are taken
 * from the store unless initialize is set or the cache holds no Success, and they are fetched
 * again after a reload or a successful deletion. Watchers are polled on a shared 15-second timer.
 */
package com.dralalix.android.screens.home

import com.dralalix.android.model.Filter
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.dropToOrCreate
import com.dralalix.android.screens.push
import com.dralalix.android.screens.search.ProfileSearchFilter
import com.dralalix.android.screens.search.TagSearchFilter
import com.dralalix.android.screens.search.emptySearchFilter
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Result
import com.dralalix.functional.Result.Loading
import com.dralalix.functional.Result.Success
import com.dralalix.functional.asSingle
import java.util.concurrent.TimeUnit
import opoint.Store
import opoint.screens.toSearchQuery
import rx.Observable
import rx.Single

fun homeModel(
  store: Store,
  initialize: Boolean,
  execute: TaskInterpreter,
  events: HomeEvents,
  watchers: List<WatcherFilter>
): HomeModel {
  // Reads the cached profiles once and reuses a cached Success unless initialize is set; otherwise
  // it fetches them and caches every emitted result, Loading and Failure included.
  val searchProfiles = store.profiles()
    .take(1)
    .flatMap {
      if (it is Success && !initialize) Observable.just(it)
      else execute(Task.GetSearchProfiles)
        .doOnNext(store::cacheProfiles)
    }.distinctUntilChanged()

  // Follows the same rule as the profiles above.
  val searchTags = store.tags()
    .take(1)
    .flatMap {
      if (it is Success && !initialize) Observable.just(it)
      else execute(Task.GetSearchTags)
        .doOnNext(store::cacheTags)
    }.distinctUntilChanged()

  // Each getAccessControl event starts a new request and caches its results.
  val accessSettings = events.getAccessControl
    .flatMap { execute(Task.GetAccessControl)
      .doOnNext(store::cacheAccessSettings)
    }.distinctUntilChanged()

  // Emits true once the deletion succeeded and false when it failed; while it is loading nothing
  // is emitted, so the refresh below fetches the list only after the deletion.
  val deleting = events.deleteProfile
    .flatMap { execute(Task.DeleteProfile(it)) }
    .filter { it !is Loading }
    .map { it is Success }

  // A manual reload or a successful deletion triggers both fetches. zip pairs the n-th profile
  // result with the n-th tag result.
  val refresh = Observable.merge<Any>(
    events.loadAgain,
    deleting
      .filter { isFinished -> isFinished }
  ).flatMap {
    // When refreshing, fetch and cache the profiles & tags again.
    Observable.zip(
      execute(Task.GetSearchProfiles).doOnNext(store::cacheProfiles),
      execute(Task.GetSearchTags).doOnNext(store::cacheTags),
      ::Pair
    )
  }

  // If the profiles come from the cache as one Success while the tags emit Loading and then
  // Success, zip emits only one pair: that Success with the tags' Loading.
  val profilesAndTags = Observable.zip(
    searchProfiles.distinctUntilChanged(),
    searchTags.distinctUntilChanged(),
    ::Pair
  )

  // The watchers are polled every 15 seconds.
  val updateInterval = 15L
  // defer creates the timer when it is subscribed, and share lets concurrent subscribers use one
  // timer. The first tick comes 15 seconds after subscription.
  val interval = Observable.defer {
    Observable.interval(updateInterval, TimeUnit.SECONDS)
  }.share()

  // flatMap lets a slow request overlap the next tick's request.
  val watchersModel = interval.flatMap {
    if (watchers.isNotEmpty()) {
      val watchIds = watchers.map { it.watchId }
      execute(Task.GetWatcher(watchIds))
        .map { result ->
          when (result) {
            is Success -> result.value.map {
              // Each returned watcher is paired with the last WatcherFilter whose watchId equals
              // its id. A watcher with no match throws, which ends the stream with an error.
              Result.Success(it) to (watchers.findLast { watcher -> watcher.watchId == it.id } ?: throw NullPointerException())
            }
            is Result.Failure -> listOf<Pair<Result<OpointApiError, Watcher>,
                WatcherFilter>>(
              Result.Failure(result.error) to
                  WatcherFilter(Filter.None, 0L))
            else -> listOf(Loading to (WatcherFilter(Filter.None, 0L)))
          }
        }
    } else {
      // With no watchers, each tick emits one Loading entry paired with Filter.None and id 0.
      Observable.just(listOf(Loading to WatcherFilter(Filter.None, 0L)))
    }
  }

  val logout = events.logout.map { store.removeUser() }

  // Removes the cached watcher of the selected filter before its articles are opened.
  val removedWatchers = events.goToArticles
    .flatMap { selectedFilter ->
      store.loadWatchers()
        .take(1)
        .map { watchers ->
          store.cacheWatchers(
            watchers.filter { !it.second.equals(selectedFilter) })
        }
    }

  // Merges each polled list, cached before it is emitted, with the list read once from the store.
  // From here on this name hides the watchers parameter.
  val watchers = watchersModel
    .doOnNext { watchers -> store.cacheWatchers(watchers) }
    .mergeWith(store.loadWatchers().take(1))

  // profilesAndTags carries the initial pairs followed by every refresh pair.
  return HomeModel(
    profilesAndTags = Observable.merge(profilesAndTags, refresh),
    watchers = watchers,
    goTo = removedWatchers,
    logout = logout,
    deleteProfile = deleting,
    accessControl = accessSettings
  )
}

/**
 * Profile and tag filters open the articles screen with a query built from just that filter. Any
 * other filter throws.
 */
fun fromHome(
  history: Backstack,
  events: HomeEvents
): Single<Backstack> =
  Observable.merge(
    events.goToArticles.map { filter ->
      val screen = when (filter) {
        is Filter.SearchProfile ->
          Screen.Articles(
            filter = filter,
            query = emptySearchFilter.copy(profile = ProfileSearchFilter(emptyList(), included = listOf(filter))).toSearchQuery(false),
            position = 0,
            refreshOnInit = true
          )

        is Filter.SearchTag ->
          Screen.Articles(
            filter = filter,
            query = emptySearchFilter.copy(tag = TagSearchFilter(tags = listOf(filter))).toSearchQuery(false),
            position = 0,
            refreshOnInit = true
          )

        else -> throw IllegalArgumentException("Filter is not valid in HomeView: $filter")
      }
      history.push(screen)
    },

    events.goToSettings.map {
      history.push(Screen.Settings)
    },

    events.goToSearch.map {
      history.push(
        Screen.Search(
          filter = emptySearchFilter,
          fromArticlesScreen = false
        )
      )
    },

    events.logout.map {
      // Logout goes through dropToOrCreate with the Login screen rather than a push.
      history.dropToOrCreate(Screen.Login)
    }
  ).asSingle
