/*
 * Holds a stream saying whether the date hint should be shown.
 */
package opoint.screens

import rx.Observable

data class DateModel(val hintVisible: Observable<Boolean>)
