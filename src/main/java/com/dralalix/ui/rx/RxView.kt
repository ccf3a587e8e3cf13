/*
 * Lifecycle event streams a view offers to subscribers: visible, gone, detached.
 */
package com.dralalix.ui.rx

import rx.Observable

interface RxView
{
    val visible: Observable<Unit>
    val gone: Observable<Unit>
    val detached: Observable<Unit>
}
