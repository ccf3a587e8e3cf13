/*
 * Streams the article list screen observes: fresh and appended article pages, the watcher, the
 * search query, sort outcomes, a saved profile and access settings.
 */
package opoint.screens

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.SaveProfile
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

@Suppress("CovariantEquals")
class ArticlesModel(
        val newArticles: Observable<ArticlesWithTagModel>,
        val loadMoreArticles: Observable<ArticlesWithTagModel>,
        val watcher: Observable<Result<OpointApiError, Watcher>>,
        val searchQuery: Observable<SearchQuery>,
        val sort: Observable<Result<*, *>>,
        val sortCustom: Observable<Result<*, *>>,
        val newProfile: Observable<Result<OpointApiError, SaveProfile>>,
        val accessControl: Observable<Result<OpointApiError, AccessSettings>>
)
