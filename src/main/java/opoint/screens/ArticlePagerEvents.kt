/*
 * Streams of user actions from the article pager: loading more articles, tagging and untagging the
 * articles of a page, requesting tag counts, going back and refreshing.
 */
package opoint.screens

import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import rx.Observable

@Suppress("CovariantEquals")
interface ArticlePagerEvents {

    val loadMoreArticles: Observable<Articles>

    val tagArticle: Observable<ArticleTagModel>

    val unTagArticle: Observable<ArticleTagModel>

    val getTagsCount: Observable<List<Filter.SearchTag>>

    val back : Observable<TransitionBackModel>

    val refresh: Observable<Unit>

}
