/*
 * The tags to apply and the articles to apply them to.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Filter

@Suppress("CovariantEquals")
class ArticlesTagModel(val tags: List<Filter.SearchTag>, val article: List<Article>)
