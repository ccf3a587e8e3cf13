/*
 * Builds the data streams and navigation for a screen that lists articles from a search. A
 * SearchFilter becomes a SearchQuery, and articlesModel turns the screen's event streams into
 * Tasks run by the TaskInterpreter. Article results are written back to the Store's cache as a
 * pair of the Articles and the query's toString, so later reads can reuse them. Delete and tag
 * events re-read that cache, patch the list and write it again, and every article stream is paired
 * with the search tags before it is exposed in ArticlesModel. fromArticles maps navigation events
 * to a new Backstack, and the two Params builders set up chart and plain list requests.
 */
package opoint.screens

import com.dralalix.android.model.Article
import com.dralalix.android.model.Articles
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.model.ArticleTag
import com.dralalix.android.model.Expression
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.Identical
import com.dralalix.android.model.Main
import com.dralalix.android.model.Params
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.model.Watcher
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.drop
import com.dralalix.android.screens.push
import com.dralalix.android.screens.replaceCurrent
import com.dralalix.android.screens.search.DateSearchFilter
import com.dralalix.android.screens.search.ProfileSearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.emptySearchFilter
import com.dralalix.android.tasks.Task
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Either
import com.dralalix.functional.Result
import com.dralalix.functional.asSingle
import com.dralalix.functional.invoke
import com.dralalix.functional.success
import com.dralalix.functional.toResult
import opoint.Store
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Excluded and included filters are each joined into one searchline by list concatenation, and
 * tags go only into the included line. The terms appear twice, as a TermExpression and as
 * searchTerms. useGraph picks the Params builder, and both builders get the same date filter.
 */
fun SearchFilter.toSearchQuery(useGraph: Boolean) = SearchQuery(
    expressions = listOf(
        Expression.FilterExpression(
            filterType = FilterType.Excluded,
            searchline = channel.excluded + country.excluded + language.excluded + source.excluded + profile.excluded
        ),
        Expression.FilterExpression(
            filterType = FilterType.Included,
            searchline = tag.tags + channel.included + country.included + language.included + source.included + profile.included
        ),
        Expression.TermExpression(
            searchTerms = terms
        )
    ),
    params = if (useGraph) paramsWithCharts(date) else paramsWithoutCharts(date),
    searchTerms = terms
)

/**
 * Only streams are built here, and each Task runs when its stream is subscribed. The cache key
 * throughout is search.toString(), and refreshOnInit makes the initial model fetch even when the
 * cached key matches.
 */
fun articlesModel(
    search: SearchQuery,
    store: Store,
    execute: TaskInterpreter,
    events: ArticlesEvents,
    refreshOnInit: Boolean
): ArticlesModel {

    //Emits the current search query, updated when more articles are loaded
    val searchQuery = BehaviorSubject.create(search)

    //Uses the cached articles only when they belong to this query and no refresh on init is requested
    val model = store.loadArticles()
        .take(1)
        .flatMap { res ->
            if (res == null || res.second != search.toString() || refreshOnInit) execute(Task.GetArticles(search))
                .doOnNext { store.cacheArticles(it to search.toString()) } else Observable.just(res.first)
        }

    //Uses any cached articles, fetching only when nothing is cached
    val loadArticles = store.loadArticles()
        .take(1)
        .flatMap { res ->
            if (res == null) execute(Task.GetArticles(search))
                .doOnNext { store.cacheArticles(it to search.toString()) } else Observable.just(res.first)
        }

    // Every refresh event fetches the original query again, not the last paged one, and overwrites
    // the cache under the original key.
    val refreshSearch = events.refresh.flatMap {
        execute(Task.GetArticles(search)).doOnNext {
            store.cacheArticles(it to search.toString())
        }
    }

    // The tags are read from the store once and fetched and cached only when the store holds null,
    // and repeated equal values are dropped.
    val searchTags = store.tags()
        .take(1)
        .flatMap { if (it == null) execute(Task.GetSearchTags).doOnNext { store.cacheTags(it) } else Observable.just(it) }
        .distinctUntilChanged()

    //When loading more articles do not replace, just append the new ones
    val appendSearch = events.loadMore.flatMap {
        // The event value is the Articles already shown, and its nextPage becomes the context of
        // the paged request.
        val newQuery = search.copy(
            params = search.params.copy(
                context = it.nextPage
            )
        )
        // Pushes the paged query to subscribers of searchQuery before the request is sent.
        searchQuery(newQuery)
        // Only a success with a non-blank nextPage is merged and cached. For example, 10 shown
        // articles plus 10 fetched emit a list of 20, cached under the paged query's key.
        // Failures, loading states and blank-page results pass through as they are and are not
        // cached.
        execute(Task.GetArticles(newQuery)).map { result ->
            if (result is Result.Success && it.nextPage.isNotBlank())
                // The old list comes first and the new page is appended, and searchTerms are kept
                // from the articles already shown.
                result.value.copy(articles = it.articles + result.value.articles, searchTerms = it.searchTerms).success()
                    .also { store.cacheArticles(it to newQuery.toString()) }
            else result
        }
    }

    // Reads the cached list, or fetches it if nothing is cached, and drops every article whose
    // articleId matches a deleted one. Cached ids 1, 2 and 3 with 2 deleted give 1 and 3. The
    // result is cached under the original query key, and non-success results pass through
    // unchanged.
    val loadAndDeleteArticles = { articles: List<Article> ->
        loadArticles
            .subscribeOn(Schedulers.newThread())
            .map { res ->
                when (res) {
                    is Result.Success -> {
                        val articlesList = res.value.articles.filter { !articles.any { deleted -> deleted.articleId == it.articleId } }
                        res.value.copy(articles = articlesList).success().also { store.cacheArticles(it to search.toString()) }
                    }
                    else -> res
                }
            }
            .subscribeOn(Schedulers.newThread())
    }

    // The local list is filtered only after the DeleteArticles task succeeds. Any other result is
    // re-emitted as an Articles result so the stream keeps one type.
    val deleteArticles = events.deleteArticles.flatMap { articles ->
        execute(Task.DeleteArticles(articles)).flatMap {
            // The value from this outer read is ignored, and it only gates the second read done
            // inside loadAndDeleteArticles.
            if (it is Result.Success) loadArticles.flatMap {
                loadAndDeleteArticles(articles)
            } else Observable.just(it as Result<OpointApiError, Articles>)
        }
    }

    // Emits only after both the delete result and the tags have produced a value, and then again
    // whenever either of them changes.
    val deleteOverrideModel = Observable.combineLatest(deleteArticles, searchTags) { result, tags ->
        ArticlesWithTagModel(
            articles = result, tags = tags
        )
    }.distinctUntilChanged()

    // An article or alternative article is tagged when its articleId appears in map.article. The
    // ArticleTag is built from this one tag's weight and id, all other entries stay unchanged, and
    // the patched list is cached under the original query key.
    val loadAndReplaceArticlesForTag = { map: ArticlesTagModel, tag: Filter.SearchTag ->
        loadArticles
            .subscribeOn(Schedulers.newThread())
            .map { res ->
                when (res) {
                    is Result.Success -> {
                        val articles = res.value.articles.map { article ->
                            val alternativeArticles = article.alternativeArticles.map { alternative ->
                                if (map.article.any { it.articleId == alternative.articleId }) alternative.tag(ArticleTag(tag.weight, tag.id)) else alternative
                            }
                            // The alternatives are replaced first and the parent is tagged after,
                            // so a match at both levels tags each of them.
                            val tagged = article.copy(
                                alternativeArticles = alternativeArticles
                            ).let { if (map.article.any { it.articleId == article.articleId }) it.tag(ArticleTag(tag.weight, tag.id)) else it }
                            tagged
                        }
                        res.value.copy(articles = articles).success().also { store.cacheArticles(it to search.toString()) }
                    }
                    else -> res
                }
            }
            .subscribeOn(Schedulers.newThread())
    }

    val sortArticlesByTag = events.sort.flatMap { sort ->
        execute(Task.SortTag(sort))
    }

    // Events arriving within 50 ms of each other collapse to the last one, so only that one sends
    // a SortArticles task.
    val sortArticles = events.sortArticles.debounce(50, TimeUnit.MILLISECONDS).flatMap { id ->
        execute(Task.SortArticles(id.tagId, id.articles))
    }

    // Sends one TagArticle task per tag, concatenated so they run one after another. Each success
    // re-reads the article list, applies only that tag, and writes the cache, so the last write
    // holds every tag. With two tags there are two tasks and up to two cache writes.
    val tagArticles = events.tagArticles.flatMap { input ->
        Observable.concat(input.tags.map { tag ->
            execute(Task.TagArticle(ArticleTagModel(listOf(tag), 0, input.article), tag.weight, tag.id))
                .flatMap {
                    // After a successful TagArticle call, the cached list is patched for this
                    // single tag only.
                    if (it is Result.Success) loadAndReplaceArticlesForTag(input, tag)
                    else Observable.just(it as Result<OpointApiError, Articles>)
                }
        })
    }

    // Pairs each tagging result with the latest tags, in the same way as the delete model.
    val tagReplacedModel = Observable.combineLatest(tagArticles, searchTags) { result, tags ->
        ArticlesWithTagModel(
            articles = result, tags = tags
        )
    }.subscribeOn(Schedulers.io())
        .distinctUntilChanged()


    // defer plus share gives one 15-second timer for all active watcher subscriptions. The first
    // tick comes after 15 seconds, not at once.
    val interval = Observable.defer { Observable.interval(15, TimeUnit.SECONDS) }.share()
    // Each startWatcher event adds its own polling chain, and earlier chains keep running. An
    // empty success becomes a Watcher with id 0, inactive and count 0, a failure keeps its error,
    // and any other state becomes Loading.
    val startWatcher = events.startWatcher.flatMap { id ->
        interval
            .flatMap { execute(Task.GetWatcher(listOf(id))) }
            .map { result ->
                when (result) {
                    is Result.Success -> (
                        if (result.value.isNotEmpty())
                            result.value.first()
                        else Watcher(id = 0, active = false, count = 0)
                    ).success()
                    is Result.Failure -> Either.Left(result.error).toResult()
                    else -> Result.Loading
                }
            }
    }

    // The new profile is created from the given name and the original query.
    val createNewProfile = events.createNew.flatMap { name ->
        execute(Task.NewProfile(name, search))
    }

    // A refresh result equal to the previous emission is dropped.
    val searchTagWithArticles = Observable.merge(model, refreshSearch).distinctUntilChanged()
    // newArticles merges three streams, and each pairs its own latest article result with the
    // tags, so a later delete or tag result replaces the list shown from a load or refresh. Paged
    // results are exposed separately through loadMoreArticles.
    return ArticlesModel(
        newArticles = Observable.merge(
            Observable.combineLatest(searchTagWithArticles, searchTags) { result, tags ->
                ArticlesWithTagModel(
                    articles = result, tags = tags
                )
            },
            tagReplacedModel,
            deleteOverrideModel
        ),
        loadMoreArticles = Observable.combineLatest(appendSearch.distinctUntilChanged(), searchTags) { result, tags ->
            ArticlesWithTagModel(articles = result, tags = tags)
        },
        watcher = startWatcher.distinctUntilChanged(),
        searchQuery = searchQuery,
        sort = sortArticlesByTag as Observable<Result<*, *>>,
        sortCustom = sortArticles as Observable<Result<*, *>>,
        newProfile = createNewProfile,
        accessControl = store.accessSettings()
    )
}

/**
 * Each event builds its Backstack from the history passed in, not from a result of an earlier
 * event, and asSingle turns the merged stream into a Single. showCharts pushes a Charts screen
 * whose params are rebuilt with paramsWithCharts from the query's oldest and newest dates.
 */
fun fromArticles(history: Backstack, events: ArticlesEvents): Single<Backstack> =
    Observable
        .merge(
            events.goToArticle.map { history.push(Screen.ArticlePager(it)) },
            events.goBack.map { id ->
                history
                    .drop()
                    .replaceCurrent {
                        // goBack drops the current screen and expects Home beneath it, and any
                        // other screen throws.
                        when (it) {
                            is Screen.Home -> it.copy(
                                watchers = when (id in it.watchers) {
                                    // An id already in watchers is removed and added again, so it
                                    // is not duplicated, and a new id is simply added.
                                    true -> it.watchers - id + id
                                    false -> it.watchers + id
                                }
                            )
                            else -> error("Can't replace this screen: $it")
                        }
                    }
            },
            events.showCharts.map { model ->
                history
                    .push(Screen.Charts(
                        model.query.copy(
                            params = paramsWithCharts(
                                DateSearchFilter(
                                    from = model.query.params.oldest,
                                    to = model.query.params.newest
                                )
                            )
                        ),
                        model.title
                    )
                    )
            },
            events.goHome.map { _ ->
                when (val pop = history.drop().drop()) {
                    is Backstack.Item -> {
                        // Checks the screen two below the current one. If it is Home, two screens
                        // are dropped and Home gets initialize = true. Otherwise three screens are
                        // dropped, the screen left must be Home, and it gets initialize = false.
                        // If two drops leave no Item, an error is thrown.
                        when (pop.screen) {
                            is Screen.Home -> history.drop().drop().replaceCurrent {
                                when (it) {
                                    is Screen.Home -> it.copy(initialize = true)
                                    else -> error("Can't replace this screen: $it")
                                }
                            }
                            else -> history.drop().drop().drop().replaceCurrent {
                                when (it) {
                                    is Screen.Home -> it.copy(initialize = false)
                                    else -> error("Can't replace this screen: $it")

                                }
                            }
                        }
                    }
                    else -> error("Last screen is not Home: $pop")
                }
            },
            events.goToSearch.map { profile ->
                history.push(
                    Screen.Search(
                        filter = emptySearchFilter.copy(
                            profile = ProfileSearchFilter(emptyList(), listOfNotNull(profile))
                        ),
                        fromArticlesScreen = true
                    )
                )
            }
        )
        .asSingle

/**
 * Used by toSearchQuery when useGraph is true and by showCharts. The date filter's to and from
 * values are passed in that order as the first two arguments.
 */
fun paramsWithCharts(dateSearchFilter: DateSearchFilter) = Params(
    dateSearchFilter.to,
    dateSearchFilter.from,
    -1,
    500,
    1,
    " ",
    "0",
    0,
    Identical(inherit = true),
    Main(header = 0, matches = 1, quotes = 0, summary = 0, text = 0),
    "",
    0
)

/**
 * Used by toSearchQuery when useGraph is false, with the date values passed in the same order as
 * in paramsWithCharts.
 */
fun paramsWithoutCharts(dateSearchFilter: DateSearchFilter) = Params(
    dateSearchFilter.to,
    dateSearchFilter.from,
    -1,
    10,
    0,
    " ",
    "0",
    1,
    Identical(inherit = true),
    Main(header = 2, matches = 1, quotes = 2, text = 2, summary = 2),
    "2,4",
    -1
)
