/*
 * Refresh and back actions from the charts screen, each as a Unit stream.
 */
package opoint.screens

import rx.Observable

@Suppress("CovariantEquals")
interface ChartsEvents {

    val refresh: Observable<Unit>

    val goBack: Observable<Unit>

}
