/*
 * Builds the charts screen's result stream. On start it reads the cached charts once. The cache is
 * reused only when its key equals the search's string form. Each refresh fetches again and
 * re-caches, and both streams merge into the model.
 */
package opoint.screens

import com.dralalix.android.model.ChartsDataWithKey
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.drop
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.asSingle
import opoint.Store
import rx.Observable

fun chartsModel(
    search: SearchQuery,
    store: Store,
    execute: TaskInterpreter,
    events: ChartsEvents
) : ChartsModel {
    val updatesFromStore = store.loadChartsWithKey().take(1)
            .flatMap { data ->
                if (data != null && data.key == search.toString()) {
                    Observable.just(data.chartsResult)
                } else execute(
                        Task.GetCharts(search)
                ).doOnNext { result -> store.cacheChartsWithKey(ChartsDataWithKey(result, search.toString())) }
            }
    val updatesFromRefresh =
            events.refresh.flatMap { execute(Task.GetCharts(search)).doOnNext { result -> store.cacheChartsWithKey(ChartsDataWithKey(result, search.toString())) } }
    return ChartsModel(Observable.merge(
            updatesFromStore,
            updatesFromRefresh))
}

/**
 * The first goBack gives the history without the charts screen.
 */
fun fromCharts(
        history: Backstack,
        events: ChartsEvents
) = events.goBack.map { history.drop() }.asSingle
