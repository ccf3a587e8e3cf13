/*
 * Records a click in an article list: the articles Result, the clicked position and the tags
 * Result. Articles and tags are assigned to separate read-only properties, so either one may hold
 * an error on its own.
 */
package opoint.screens

import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result

@Suppress("CovariantEquals")
class ArticlesClickModel (articles: Result<OpointApiError, Articles>,
                          val position: Int,
                          tags: Result<OpointApiError, List<Filter.SearchTag>>) {

    val articles: Result<OpointApiError, Articles> = articles

    val tags: Result<OpointApiError, List<Filter.SearchTag>> = tags

}
