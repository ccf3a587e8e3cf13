/*
 * Builds the channel filter screen's result stream and its way back to search. channelModel turns
 * four triggers into GetChannels requests run through execute: the first store emission, refresh,
 * a term search, and load-more. It writes their results to the store, paired with the filter's URL
 * fields, and merges them into the single stream that ChannelModel exposes. fromChannel turns a
 * goToSearch event into a rewritten backstack whose search screen carries the chosen filter.
 */
package com.dralalix.android.screens.channel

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

fun channelModel(
  channels: FiltersContainer.Channels,
  filters: SearchFilter,
  store: Store,
  execute: TaskInterpreter,
  events: ChannelEvents
): ChannelModel {
  // Only the first store emission is taken, and its value is ignored: it just triggers one fetch
  // with the channels passed in. Every result, success or error, is then cached.
  val loadFromCache: Observable<Result<OpointApiError, FiltersContainer.Channels>> = store.loadChannels()
    .take(1)
    .flatMap { execute(Task.GetChannels(channels, filters)) }
    .doOnNext { store.cacheChannels(Pair(it, filters.toFilterUrlFields())) }

  // Each term event is sent as given; flatMap lets overlapping requests finish out of order.
  val fromSearchFilter: Observable<Result<OpointApiError, FiltersContainer.Channels>> = events.loadWithTerm
    .flatMap { execute(Task.GetChannels(it, filters)) }
    .doOnNext { store.cacheChannels(Pair(it, filters.toFilterUrlFields())) }

  val fromOffset: Observable<Result<OpointApiError, FiltersContainer.Channels>> = events.loadMoreWithOffset
    .flatMap { currentChannels ->
      execute(Task.GetChannels(currentChannels, filters))
        .doOnNext { channels ->
          if (channels is Result.Success && currentChannels.offset != channels.value.offset) {
            store.cacheChannels(
              Pair(
                Result.Success(
                  FiltersContainer.Channels(
                    channels = currentChannels.channels + channels.value.channels,
                    offset = channels.value.offset,
                    searchTerm = channels.value.searchTerm
                  )
                ),
                filters.toFilterUrlFields()
              )
            )
          }
        }.map { channels ->
          if (channels is Result.Success) {
            if (currentChannels.offset != channels.value.offset) {
              Result.Success(
                FiltersContainer.Channels(
                  channels = currentChannels.channels + channels.value.channels,
                  offset = channels.value.offset,
                  searchTerm = channels.value.searchTerm
                )
              )
            } else {
              Result.Success(
                FiltersContainer.Channels(
                  channels = currentChannels.channels,
                  offset = channels.value.offset,
                  searchTerm = channels.value.searchTerm
                )
              )
            }
          } else {
            channels
          }
        }
    }

  // Refresh restarts from the channels passed to channelModel, not from the list on screen.
  val fromRefresh: Observable<Result<OpointApiError, FiltersContainer.Channels>> = events.refresh
    .flatMap { execute(Task.GetChannels(channels, filters)) }
    .doOnNext { store.cacheChannels(Pair(it, filters.toFilterUrlFields())) }

  // Consecutive results that compare equal are emitted only once.
  val channelsUiModel: Observable<Result<OpointApiError, FiltersContainer.Channels>> = Observable.merge(
    fromRefresh,
    loadFromCache,
    fromOffset,
    fromSearchFilter
  ).distinctUntilChanged()

  return ChannelModel(channels = channelsUiModel)
}

/**
 * Waits for goToSearch, then applies drop() and replaceCurrent to history to produce the new
 * backstack.
 */
fun fromChannel(history: Backstack, events: ChannelEvents): Single<Backstack> {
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
 * An empty channel list, so a load-more from it yields just the fetched page.
 */
val defaultChannels = FiltersContainer.Channels(
  channels = listOf(),
  searchTerm = " ",
  offset = "media"
)
