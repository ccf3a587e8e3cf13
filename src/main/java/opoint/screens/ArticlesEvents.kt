/*
 * User actions raised by the article list screen, each as an rx Observable. They cover navigation
 * (back with a WatcherFilter, to an article, to search, home) and list operations (load more,
 * sort, sort by tag, tag, delete), plus charts, refresh, startWatcher with a Long and createNew
 * with a String.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.screens.home.WatcherFilter
import rx.Observable

@Suppress("CovariantEquals")
interface ArticlesEvents {

    val goBack: Observable<WatcherFilter>

    val loadMore: Observable<Articles>

    val goToArticle: Observable<ArticlesTransitionModel>

    val showCharts: Observable<ChartsWithTitle>

    val sort: Observable<Sort>

    val sortArticles: Observable<ArticlesWithTagID>

    val tagArticles: Observable<ArticlesTagModel>

    val deleteArticles: Observable<List<Article>>

    val startWatcher: Observable<Long>

    val refresh: Observable<Unit>

    /**
     * The profile is nullable, so search can be opened without one.
     */
    val goToSearch: Observable<Filter.SearchProfile?>

    val goHome: Observable<Unit>

    val createNew: Observable<String>

}
