/*
 * Bundles what the article pager renders. Extra articles, the clicked articles, tag usage counts
 * and access settings arrive as Observable streams, while four display flags are fixed when the
 * model is constructed.
 */
package opoint.screens

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

@Suppress("CovariantEquals")
class ArticlePagerModel(
        val articlesMore: Observable<Result<OpointApiError, Articles>>,
        val articles: Observable<ArticlesClickModel>,
        val tagsUsedCount: Observable<List<Pair<Filter.SearchTag, Int>>>,
        val showMatches: Boolean,
        val differentImageSizes: Boolean,
        val articleInTextFormat: Boolean,
        val rankArticlesWithTags: Boolean,
        val accessControl: Observable<Result<OpointApiError, AccessSettings>>
)
