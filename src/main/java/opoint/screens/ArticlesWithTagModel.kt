/*
 * A page of articles with the search tags, each kept as its own Result so one can fail while the
 * other succeeds. It is emitted by ArticlesModel's newArticles and loadMoreArticles streams.
 */
package opoint.screens

import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result

@Suppress("CovariantEquals")
class ArticlesWithTagModel(
        articles: Result<OpointApiError, Articles>,
        tags: Result<OpointApiError, List<Filter.SearchTag>>
) {

    val articles: Result<OpointApiError, Articles> = articles

    val tags: Result<OpointApiError, List<Filter.SearchTag>> = tags

}
