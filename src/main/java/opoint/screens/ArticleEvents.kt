/*
 * Exposes the article screen's share action as a stream of Unit events.
 */
package opoint.screens

import rx.Observable

@Suppress("CovariantEquals")
interface ArticleEvents {

    val share: Observable<Unit>

}
