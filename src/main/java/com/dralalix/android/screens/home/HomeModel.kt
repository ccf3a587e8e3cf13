/*
 * Holds the streams homeModel builds for the home view: paired profile and tag results, and each
 * polled watcher with its filter. It also carries a Unit per article selection or logout, true or
 * false per finished deletion, and the access-control results.
 */
package com.dralalix.android.screens.home

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.Filter
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import kotlin.Pair
import kotlin.Unit
import rx.Observable

class HomeModel(
  val profilesAndTags: Observable<Pair<Result<OpointApiError, List<Filter.SearchProfile>>, Result<OpointApiError, List<Filter.SearchTag>>>>,
  val watchers: Observable<List<Pair<Result<OpointApiError, Watcher>, WatcherFilter>>>,
  val goTo: Observable<Unit>,
  val logout: Observable<Unit>,
  val deleteProfile: Observable<Boolean>,
  val accessControl: Observable<Result<OpointApiError, AccessSettings>>
)
