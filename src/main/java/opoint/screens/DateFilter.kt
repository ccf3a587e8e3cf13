/*
 * Builds the date screen's hint stream and its navigation back to search. The stored hint flag is
 * read once, and each hint event then emits and saves false.
 */
package opoint.screens

import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.drop
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.android.screens.Screen
import com.dralalix.functional.asSingle
import opoint.Store
import rx.Observable

fun dateModel(
        store: Store,
        events: DateEvents
) : DateModel {
    val dateHint = Observable.merge(
            store.dateHint().take(1),
            events.dateHint.map { false }
                    .doOnNext { saveCalendarHint -> store.saveDateHint(saveCalendarHint) })
    return DateModel(
            dateHint)
}

/**
 * Pops the date screen and requires the screen below to be Search, keeping its fromArticlesScreen
 * flag, while any other screen throws.
 */
fun fromDate(
        history: Backstack,
        events: DateEvents) = events.goToSearch.asSingle
        .map { filter ->
            history.drop().replaceCurrent { if(it is Screen.Search) Screen.Search(filter, it.fromArticlesScreen) else throw IllegalStateException("Screen is not applicable") }
        }
