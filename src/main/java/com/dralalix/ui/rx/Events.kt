/*
 * Wraps view callbacks as RxJava Observables: each function hands its handler to a registration
 * call at subscribe time and emits every received value to that subscriber. checkChangedEvent
 * takes the registration function from the caller, and event creates a bare PublishSubject to be
 * fed by hand.
 */
package com.dralalix.ui.rx

import android.view.View
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.functional.invoke
import rx.Observable
import rx.subjects.PublishSubject

fun <T> event() = PublishSubject.create<T>()

fun View.clickEvent(viewId: Int): Observable<Unit> = Observable.create<Unit> { sub -> onClick(viewId) { sub(Unit) } }

fun View.textChangedEvent(viewId: Int): Observable<String> = Observable.create<String> { sub -> onTextChanged(viewId) { text -> sub(text) } }

fun View.checkChangedEvent(viewId: Int, onCheckChanged: (Int, (Boolean) -> Unit) -> Unit): Observable<Boolean> = Observable.create<Boolean> { sub ->
    onCheckChanged(viewId) { isChecked -> sub(isChecked) }
}
