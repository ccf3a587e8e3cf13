/*
 * Subscribes an action to a stream on the Android main thread, stopping once the view's detached
 * stream emits; errors are printed.
 */
package com.dralalix.ui.rx

import com.dralalix.utils.bg
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

fun <T> RxView.bind(source: Observable<T>, action: (T) -> Unit) = source.takeUntil(detached).observeOn(AndroidSchedulers.mainThread()).subscribe(action, { e ->
    e.bg("error toto je")
    e.printStackTrace()
    action
})
