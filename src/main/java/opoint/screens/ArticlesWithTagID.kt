/*
 * A tag id with its articles, as carried by the sortArticles event stream.
 */
package opoint.screens

import com.dralalix.android.model.Article

@Suppress("CovariantEquals")
class ArticlesWithTagID(val tagId: Long, val articles: List<Article>)
