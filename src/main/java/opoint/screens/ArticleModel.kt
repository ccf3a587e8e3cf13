/*
 * Holds one article together with a read-only list of search tags.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Filter

@Suppress("CovariantEquals")
class ArticleModel(val article: Article, val tags: List<Filter.SearchTag>)
