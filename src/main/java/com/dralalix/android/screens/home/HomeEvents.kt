/*
 * User actions on the home screen, read by both homeModel and fromHome. The Long passed with
 * deleteProfile goes to Task.DeleteProfile.
 */
package com.dralalix.android.screens.home

import com.dralalix.android.model.Filter
import rx.Observable

interface HomeEvents {
  val goToArticles: Observable<Filter>

  val loadAgain: Observable<Unit>

  val deleteProfile: Observable<Long>

  val goToSearch: Observable<Unit>

  val goToSettings: Observable<Unit>

  val getAccessControl: Observable<Unit>

  val logout: Observable<Unit>
}
