/*
 * Builds the reactive model behind an article pager and the navigation out of it. Articles and
 * search tags are read from the Store first, and a server task run through the TaskInterpreter is
 * used only when the cache holds nothing; that task writes its result back to the cache.
 * Load-more, tag and untag events each produce a new article list and write it to the cache, keyed
 * by the search's string form. The first load and the tag and untag results are merged into one
 * stream of ArticlesClickModel values. A back event becomes a Backstack that returns to the
 * Articles screen.
 */
package opoint.screens

import com.dralalix.android.model.ArticleTag
import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.dropToOrCreate
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Result
import com.dralalix.functional.asSingle
import com.dralalix.functional.flatMapNull
import opoint.Store
import rx.Observable
import rx.Observable.just
import rx.Single
import rx.schedulers.Schedulers
import rx.schedulers.Schedulers.newThread

fun articlePagerModel(
        position: Int, search: SearchQuery, store: Store,
        execute: TaskInterpreter, events: ArticlePagerEvents
): ArticlePagerModel {
    // These are the server fallbacks used when the cache is empty. Each emitted result is written
    // into the store before it is passed on.
    val loadNewTagsAndCache = execute(Task.GetSearchTags).doOnNext { store.cacheTags(it) }
    // The cache entry pairs the result with search.toString(). Every later cache write in this
    // function uses the same key.
    val loadNewArticlesAndCache = execute(Task.GetArticles(search)).doOnNext { store.cacheArticles(it to search.toString()) }

    // This is a lambda, so each tag or untag step builds a fresh read of the cache and sees what
    // the step before it wrote. Only the first cached value is taken; it.first is the result half
    // of the cached pair.
    val loadArticles = {
        store.loadArticles().take(1).flatMap { cachedArticles ->
            cachedArticles?.let { just(it.first) } ?: loadNewArticlesAndCache
        }.subscribeOn(newThread())
    }

    // Emits once both the articles (paired with the incoming position) and the tags have a value,
    // each coming from the cache or the server.
    val loadArticlesIndexForPagerModel = Observable.combineLatest(
            store.loadArticles().take(1).flatMap { cachedArticles ->
                cachedArticles?.let { just(it.first) } ?: loadNewArticlesAndCache
            }.map { it to position },
            store.tags().take(1).flatMap { tags ->
                tags?.let { just(it) } ?: loadNewTagsAndCache
            },
            { (articles, index), tags -> ArticlesClickModel(articles, index, tags) }
    )


    // Each load-more event fetches the page after oldArticles, keeping the original search and
    // replacing only the page token (context).
    val loadMoreArticles = events.loadMoreArticles.flatMap { oldArticles ->
        val query = search.copy(params = search.params.copy(context = oldArticles.nextPage))
        // A failed result passes through unchanged and leaves the cache untouched.
        execute(Task.GetArticles(query))
                .subscribeOn( newThread() )
                .map { result ->
                    if (result is Result.Success) {
                        val articles = result.value
                        // For example, 20 old articles plus a new page of 20 gives 40. The old
                        // searchTerms are kept, but nextPage and watchId come from the new page,
                        // so the next load-more continues after it.
                        val combinedArticles = Articles(
                                oldArticles.articles + articles.articles,
                                oldArticles.searchTerms, articles.nextPage, articles.watchId
                               )

                        val combinedResult: Result<OpointApiError, Articles> = Result.Success(combinedArticles)
                        // Caching the combined list lets later tag and untag reloads see every
                        // loaded page.
                        store.cacheArticles(combinedResult to search.toString())
                        combinedResult
                    } else result
                }
    }

    // Tags each article, and each of its alternative articles, whose articleId is in
    // articlesToTag; all others are left as they are. Alternatives are updated first, then the
    // article itself. The new list is cached and returned as a Success.
    fun tagArticles(articles: Articles, tagRequest: ArticleTagModel, tag: Filter.SearchTag): Result<OpointApiError, Articles> {
        val newArticles = articles.articles.map { article ->
            article.copy(
                    alternativeArticles = article.alternativeArticles.map { alt ->
                        if (tagRequest.articlesToTag.any { it.articleId == alt.articleId })
                            alt.tag(ArticleTag(tag.weight, tag.id))
                        else
                            alt
                    }
            ).let { articleLocal ->
                if (tagRequest.articlesToTag.any { it.articleId == articleLocal.articleId })
                    articleLocal.tag(ArticleTag(tag.weight, tag.id))

                else articleLocal
            }
        }
        val successArticles: Result<OpointApiError, Articles> = Result.Success(articles.copy(articles = newArticles))
        store.cacheArticles(successArticles to search.toString())
        return successArticles
    }

    // Same matching and cache write as tagArticles, but calls untag.
    fun untagArticles(articles: Articles, tagRequest: ArticleTagModel, tag: Filter.SearchTag): Result<OpointApiError, Articles> {
        val newArticles = articles.articles.map { article ->
            article.copy(
                    alternativeArticles = article.alternativeArticles.map { alt ->
                        if (tagRequest.articlesToTag.any { it.articleId == alt.articleId })
                            alt.untag(ArticleTag(tag.weight, tag.id))
                        else
                            alt
                    }
            ).let { articleNew ->
                if (tagRequest.articlesToTag.any { it.articleId == articleNew.articleId })
                    articleNew.untag(ArticleTag(tag.weight, tag.id))

                else articleNew
            }
        }

        val newSuccess: Result<OpointApiError, Articles> = Result.Success(articles.copy(articles = newArticles))
        store.cacheArticles(newSuccess to search.toString())
        return newSuccess
    }

    // The tag source that tag and untag results are combined with to build the pager models.
    val cachedTags = store.tags().take(1).flatMapNull { loadNewTagsAndCache }

    // Each tag in the request runs its own server task. concatMap runs them one after another, so
    // each reads the cache that the one before wrote, and "last" in the reduce below holds every tag.
    val tagArticleAfterArticlesTagsLoaded = Observable.combineLatest(events.tagArticle.flatMap { tagRequest ->
        Observable.from(tagRequest.tags).concatMap { tag ->
            store.saveCountOfTag(tag.id.toString())
            // The tag's count is saved before its server task runs, so it is recorded even when
            // the task fails.
            execute(Task.TagArticle(tagRequest, tag.weight, tag.id)).flatMap { result ->
                if (result is Result.Success) {
                    loadArticles().map { articlesResult ->
                        if (articlesResult is Result.Success)
                            // Pairing with currentPage keeps the pager on the page it was showing,
                            // through the (articles, index) destructuring below.
                            tagArticles(articlesResult.value, tagRequest, tag) to tagRequest.currentPage
                        else
                            articlesResult to tagRequest.currentPage
                    }.subscribeOn(newThread())
                } else {
                    // A failed task result is cast to the articles result type so that it flows on
                    // with the page. The cache is not touched in this case.
                    just(result as Result<OpointApiError, Articles> to tagRequest.currentPage)
                }
            }
        }.reduce { ack, next -> next }  // keep only the last result, emitted once all tag tasks have completed
    }, cachedTags, { (articles, index), tags ->
        ArticlesClickModel(articles, index, tags)
    }).subscribeOn(Schedulers.io()).distinctUntilChanged()

    // Pairs each requested tag with the count read under its id string, which is the same key
    // saveCountOfTag writes.
    val countOfTag = events.getTagsCount.map { tags ->
        tags.map { it to store.getCountOfTag(it.id.toString()) }
    }

    // Mirrors the tag stream, but with UntagArticle and untagArticles, and no tag count is saved.
    val untagArticleAfterArticleTagsLoaded = Observable.combineLatest(events.unTagArticle.flatMap { tagRequest ->
        Observable.from(tagRequest.tags).concatMap { tag ->
            execute(Task.UntagArticle(tagRequest, tag.weight, tag.id)).flatMap { result ->
                if (result is Result.Success) {
                    loadArticles().map {  articlesResult ->
                        if (articlesResult is Result.Success)
                            untagArticles(articlesResult.value, tagRequest, tag) to tagRequest.currentPage
                        else
                            articlesResult to tagRequest.currentPage
                    }.subscribeOn(newThread())
                } else {
                    just(result as Result<OpointApiError, Articles> to tagRequest.currentPage)
                }
            }
        }.reduce { ack, next -> next }  // keep only the last result, emitted once all untag tasks have completed
    }, cachedTags, { (articles, index), tags ->
        ArticlesClickModel(articles, index, tags)
    }).subscribeOn(Schedulers.io()).distinctUntilChanged()

    // Drops a combined result that equals the one just emitted.
    val loadMoreArticlesDist = loadMoreArticles.distinctUntilChanged()


    // One stream for the pager: the first load, then each tag or untag update. A model equal to
    // the previous one is dropped.
    val articlesPagerModels = Observable.merge(loadArticlesIndexForPagerModel, tagArticleAfterArticlesTagsLoaded, untagArticleAfterArticleTagsLoaded)
            .distinctUntilChanged()

    // These settings streams come from the store and are passed into the model unchanged.
    val searchMatchModeEnabled = store.loadShowMatchContext()
    val showDifferentImageSizes = store.loadDifferentImageSizes()
    val useTextFormat = store.loadUseTextFormat()
    val useRankArticles = store.loadUseRankArticles()
    val accessSettings = store.accessSettings()

    return ArticlePagerModel(
            loadMoreArticlesDist, articlesPagerModels,
            countOfTag, searchMatchModeEnabled,
            showDifferentImageSizes, useTextFormat, useRankArticles, accessSettings
    )
}

fun fromArticlePager(history: Backstack, events: ArticlePagerEvents): Single<Backstack> {
    // Maps the back event to a history that drops to, or creates, an Articles screen with the
    // event's filter, query and position.
    val back = events.back.asSingle.map {
        history.dropToOrCreate(Screen.Articles(it.filter, it.searchQuery, it.position, false))
    }

    return back
}
