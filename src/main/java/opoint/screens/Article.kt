/*
 * Factory function that wraps an article and its search tags in an ArticleModel.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Filter

@Suppress("CovariantEquals")
fun articleModel(article: Article, tags: List<Filter.SearchTag>): ArticleModel = ArticleModel(article, tags)
