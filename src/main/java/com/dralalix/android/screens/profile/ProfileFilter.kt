/*
 * Builds the profile screen's data stream and its exit navigation. profileModel merges three
 * sources into one profiles stream: explicit refreshes that always call the API, the store's
 * cached profiles (fetched when the store holds none), and per-term filtering of the cached list.
 * Each API result is passed to store.cacheProfiles before it is emitted. fromProfile turns a
 * goToSearch event into a new backstack whose Search screen carries the chosen filter.
 */
package com.dralalix.android.screens.profile

import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.drop
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Result
import com.dralalix.functional.asSingle
import com.dralalix.functional.success
import opoint.Store
import rx.Observable
import rx.Single

fun profileModel(store: Store, execute: TaskInterpreter, events: ProfileEvents): ProfileModel {
    // Each refresh event fetches regardless of the cache, and whatever Result comes back, success
    // or error, is cached.
    val refreshedProfiles = events.refresh
        .flatMap { execute(Task.GetSearchProfiles) }
            .doOnNext { store.cacheProfiles(it) }

    // A null store value means nothing is cached yet, so profiles are fetched and cached;
    // distinctUntilChanged drops consecutive equal fetch results.
    val defaultProfiles = store
        .profiles()
        .flatMap {
            if (it != null) {
                Observable.just(it)
            } else {
                execute(Task.GetSearchProfiles)
                        .doOnNext { store.cacheProfiles(it) }
                        .distinctUntilChanged()
            }
        }

    // Each term re-reads the store; share() lets several subscribers of this stream use one
    // upstream chain.
    val filteredProfilesByTerm =
            events.loadWithTerm.flatMap { term ->
                store.profiles().flatMap { // load profiles
                    when (it) {
                        null ->
                            // in case no profiles -> api call
                            execute(Task.GetSearchProfiles)
                                    // cache profiles
                                    .doOnNext { store.cacheProfiles(it) }
                        is Result.Success ->
                            // in case of response with profiles
                            if (!term.isBlank()) {
                                // filter
                                val filteredValue =
                                        it.value.filter {
                                            // Case-insensitive prefix match: term "ne" keeps
                                            // "News" and "network" but drops "Tech news".
                                            it.name.startsWith(term, true)
                                        }.toList()
                                Observable.just(filteredValue.success())
                            } else {
                                /* if search terms are empty do nothing,
                                 * just use cached data from store */
                                Observable.just(it)
                            }
                        else ->
                            // in case of error just forward error to the output
                            Observable.just(it)
                    }
                }
            }.share()

    // Results from the three sources interleave in arrival order, so a later refresh can follow a
    // filtered list.
    return ProfileModel(
            profiles = Observable.merge(refreshedProfiles, defaultProfiles, filteredProfilesByTerm))

}

/**
 * The backstack is passed through drop() and then replaceCurrent; the current entry at that point
 * must be Screen.Search, which is rebuilt with the emitted filter and keeps its fromArticlesScreen
 * flag, else IllegalStateException.
 */
fun fromProfile(history: Backstack, events: ProfileEvents): Single<Backstack> {
    return events
            .goToSearch.asSingle
            .map { filter ->
                history
                        .drop()
                        .replaceCurrent {
                            // replace current with new Search screen
                            when (it) {
                                is Screen.Search -> Screen.Search(filter, it.fromArticlesScreen)
                                else -> throw IllegalStateException("Screen is not applicable")
                            }
                        }
            }
}
