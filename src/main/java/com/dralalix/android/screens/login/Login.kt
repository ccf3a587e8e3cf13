/*
 * Drives the login screen. Results from the store's cached login and from each submitted
 * credential are merged into one stream, with consecutive equal results dropped. A goToHome event
 * replaces the current screen with an empty home screen.
 */
package com.dralalix.android.screens.login

import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.asSingle
import opoint.Store
import rx.Observable
import rx.Single

fun loginModel(store: Store, execute: TaskInterpreter, events: LoginEvents): LoginModel {
    val cachedLoginResponse = store.loginResponse()
    // Every login result, failure included, is cached in the store as it passes through.
    val loginResponse = events.submitted.flatMap { execute(Task.Login(it)).doOnNext { store.cacheLoginResponse(it) } }
    val merged = Observable.merge(cachedLoginResponse, loginResponse)
    val distinct = merged.distinctUntilChanged()

    return LoginModel(distinct)
}

fun fromLogin(backstack: Backstack, events: LoginEvents): Single<Backstack> {
    return events.goToHome.asSingle.map { backstack.replaceCurrent(Screen.Home(emptyList(), false)) }
}
