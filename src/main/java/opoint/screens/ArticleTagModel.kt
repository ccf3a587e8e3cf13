/*
 * Input for tagging from the pager: the tags, the current page index and the articles to tag.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Filter

@Suppress("CovariantEquals")
class ArticleTagModel(val tags: List<Filter.SearchTag>, val currentPage: Int, val articlesToTag: List<Article>)
