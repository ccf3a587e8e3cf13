/*
 * Connects the app's screens to the remote API: each task reads the saved secret token and app
 * language from the Store, calls one API function, and converts the raw response into model
 * objects inside the same Either. Failures from the API come back unchanged as the Left side, and
 * parsing failures are wrapped as ParsingFail. Login and refresh must run before the other tasks,
 * since those tasks read the token with `!!` and throw if none has been saved. Login and refresh
 * also write the access token, its expiry and the user into the Store, and the article and chart
 * tasks read that user back.
 */
package com.dralalix.android.logic

import com.google.gson.Gson
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.AccessToken
import com.dralalix.android.model.Article
import com.dralalix.android.model.ArticleTag
import com.dralalix.android.model.Articles
import com.dralalix.android.model.AspectData
import com.dralalix.android.model.ChartData
import com.dralalix.android.model.ChartsData
import com.dralalix.android.model.Color
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterData
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.android.model.ProfileTree
import com.dralalix.android.model.SaveProfile
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.model.User
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.ApiConfig
import com.dralalix.android.opointapi.Colorbar
import com.dralalix.android.opointapi.EmptyResponse
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.opointapi.ProfilesResponse
import com.dralalix.android.opointapi.SearchChartsResponse
import com.dralalix.android.opointapi.SearchMatch
import com.dralalix.android.opointapi.SearchResponse
import com.dralalix.android.opointapi.ServerTimeResponse
import com.dralalix.android.opointapi.SuggestsResponse
import com.dralalix.android.opointapi.TagsResponse
import com.dralalix.android.opointapi.WatcherResponse
import com.dralalix.android.opointapi.getAccessSettings
import com.dralalix.android.opointapi.getProfiles
import com.dralalix.android.opointapi.getServerTime
import com.dralalix.android.opointapi.getSuggests
import com.dralalix.android.opointapi.getTags
import com.dralalix.android.opointapi.getWatcher
import com.dralalix.android.opointapi.log
import com.dralalix.android.opointapi.login
import com.dralalix.android.opointapi.refreshToken
import com.dralalix.android.opointapi.saveNewProfile
import com.dralalix.android.opointapi.searchArticles
import com.dralalix.android.opointapi.searchCharts
import com.dralalix.android.opointapi.sortArticles
import com.dralalix.android.opointapi.sortTags
import com.dralalix.android.opointapi.tagArticle
import com.dralalix.android.opointapi.untagArticle
import com.dralalix.android.opointapi.deleteArticles
import com.dralalix.android.opointapi.deleteProfile
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.functional.Either
import com.dralalix.functional.failure
import com.dralalix.functional.map
import com.dralalix.functional.success
import com.dralalix.json.NotParsed

import common.boldMatches

import de.tobibrandt.custombase64.CustomBase64

import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.Stack
import java.util.TimeZone

import opoint.Store
import opoint.screens.ArticleTagModel
import opoint.screens.Sort

import org.intelligentsia.hirondelle.date4j.DateTime

fun loginTask(opointApi: ApiConfig, store: Store, credentials: UserCredentials): Either<OpointApiError, Unit> {
    // A failed login returns its error unchanged, and the Store is left untouched.
    return when(val loginResult = login(opointApi, credentials)) {
        is Either.Left -> {
            failure(loginResult.value)
        }
        is Either.Right -> {
            val tokenInfo = loginResult.value
            // The token is decoded locally so that its expiry and user can be saved; if the
            // payload cannot be parsed, nothing is stored even though the server accepted the
            // credentials.
            when(val parsedJwt = parseJwtToken(tokenInfo.token)){
                is Either.Left -> {
                    failure(OpointApiError.ParsingFail(parsedJwt.value))
                }
                is Either.Right -> {
                    val tokenPayload = parsedJwt.value
                    val token = tokenInfo.token
                    // exp is in seconds and forInstant wants milliseconds, so exp 100 becomes
                    // 100000 ms, read in the device's default time zone.
                    store.saveAccessToken(AccessToken(token, DateTime.forInstant(tokenPayload.exp * 1000, TimeZone.getDefault())))
                    store.saveUser(User(tokenPayload.username, tokenPayload.user_id))
                    Either.Right(Unit)
                }
            }
        }
    }
}

// Decodes the payload (second) part of the JWT into a TokenPayload
private fun parseJwtToken(token: String): Either<NotParsed, TokenPayload> {
    return try {
        // A token with no dot makes index 1 throw; the catch below turns that, and any decode or
        // Gson error, into NotParsed with the exception message, or an empty message when there is
        // none.
        val payloadBase64 = token.split(".")[1]
        val decoder = CustomBase64()
        val payloadJson = String(decoder.decode(payloadBase64), Charset.defaultCharset())
        val tokenPayload = Gson().fromJson(payloadJson, TokenPayload::class.java)
        success(tokenPayload)
    } catch (e: Exception){
        failure(NotParsed(token, e.message ?: ""))
    }
}

@Throws(IOException::class)
fun refreshTokenTask(opointApi: ApiConfig, store: Store): Either<OpointApiError, Unit> {
    // Needs a secret token already saved by a login; a null one throws NullPointerException before
    // any request is made.
    val token = store.loadSecretToken()!!
    return when(val result = refreshToken(opointApi, token)) {
        is Either.Right -> {
            val tokenResult = result.value
            // Same steps as loginTask once the new token arrives: parse the payload, then save the
            // token with its expiry and the user, in that order.
            when (val parsedJwt = parseJwtToken(tokenResult.token)) {
                is Either.Left -> {
                    failure(OpointApiError.ParsingFail(parsedJwt.value))
                }
                is Either.Right -> {
                    val tokenPayload = parsedJwt.value
                    // This shadows the stored token read above; from here on only the refreshed
                    // one is used.
                    val token = tokenResult.token
                    store.saveAccessToken(AccessToken(token, DateTime.forInstant(tokenPayload.exp * 1000, TimeZone.getDefault())))
                    store.saveUser(User(tokenPayload.username, tokenPayload.user_id))
                    Either.Right(Unit)
                }
            }
        }
        is Either.Left -> failure(result.value)
    }
}

@Throws(IOException::class)
fun ensureServerTimeScrewTask(opointApi: ApiConfig, store: Store): Either<OpointApiError, ServerTimeResponse> {
    val either = getServerTime(opointApi)
    if (either is Either.Right) {
        // Stores the server clock minus the device clock, both in seconds. For example, server
        // 1000 and device 990000 ms (990 s) store 10. The response is returned unchanged whether
        // or not it succeeded.
        store.saveServerTimeScrew(either.value.timestamp - System.currentTimeMillis() / 1000)
    }
    return either
}

fun getSearchProfilesTask(api: ApiConfig, store: Store): Either<OpointApiError, List<Filter.SearchProfile>> {
    val token = store.loadSecretToken()!!
    // The response is converted to flat profiles with level 0; the level is filled in by the tree
    // walk below.
    val profilesEither = getProfiles(api, token, store.loadAppLanguage()).map { toSearchProfiles(it) }
    return profilesEither.map { profiles ->

        val profileTrees = profiles.map { profile ->
            ProfileTree(profile, profiles.filter { it.parentId == profile.id }.reversed())
        }

        // Only profiles whose parentId is 0 start a walk. A profile whose parent is absent from
        // the response is never reached and does not appear in the result.
        val rootProfileTrees = profileTrees.filter { it.parentProfile.parentId == 0L }

        val result = mutableListOf<Filter.SearchProfile>()

        // Depth-first walk from each root, flattening the tree with the depth of every profile
        for (rootProfileTree in rootProfileTrees){

            // Children were reversed when the trees were built, so pushing them in that order
            // makes them pop in response order. For example, children [A, B, C] are pushed as C,
            // B, A, and A comes off first, followed by its whole subtree, then B.
            val stack = Stack<Pair<Filter.SearchProfile, Int>>()
            stack.push(Pair(rootProfileTree.parentProfile, 0))

            while(stack.isNotEmpty()){

                val element = stack.pop()
                val depth = element.second
                // Depth is the distance from the root: root 0, child 1, grandchild 2; copy keeps
                // the other fields.
                result.add(element.first.copy(level = depth))

                // This is a linear search per popped profile, so the walk costs roughly n squared
                // lookups for n profiles.
                val currentProfileTree = profileTrees.firstOrNull { it.parentProfile.id == element.first.id }
                if (currentProfileTree != null){
                    for (profileTree in currentProfileTree.childs) {
                        stack.push(Pair(profileTree, depth + 1))
                    }
                }
            }
        }
        result.log("LIST")
    }
}

fun toSearchProfiles(response: ProfilesResponse): List<Filter.SearchProfile> = response.map {
    // Level starts at 0 here; getSearchProfilesTask recomputes it from the tree.
    Filter.SearchProfile(it.name, it.id, it.parent, 0)
}

fun getSearchTagsTask(api: ApiConfig, store: Store): Either<OpointApiError, List<Filter.SearchTag>> {
    val token = store.loadSecretToken()!!
    return getTags(api, token, store.loadAppLanguage()).map { toSearchTags(it) }
}

fun toSearchTags(response: TagsResponse): List<Filter.SearchTag> = response.map {
    // Matching is exact and case-sensitive, so "Red" or an unknown name falls through to
    // Color.NONE.
    val color = when(it.color){
        "red" -> Color.RED
        "orange" -> Color.ORANGE
        "yellow" -> Color.YELLOW
        "green" -> Color.GREEN
        "blue" -> Color.BLUE
        "darkblue" -> Color.DARK_BLUE
        "purple" -> Color.PURPLE
        "pink" -> Color.PINK
        else -> Color.NONE
    }
    Filter.SearchTag(it.name, it.id, it.weight, color)
}

fun getChannelsTask(channels: FiltersContainer.Channels, filter: SearchFilter, api: ApiConfig, store: Store): Either<OpointApiError, FiltersContainer.Channels> {
    // The container's offset and search term are sent as the next page request, so a container
    // returned by toChannels can be passed back in to fetch the following page.
    val nextOffset = channels.offset
    val searchTerm = channels.searchTerm
    val serverLocale = store.loadAppLanguage().serverLocale
    val token = store.loadSecretToken()!!
    return getSuggests(nextOffset, searchTerm, filter, api, serverLocale, token, store.loadAppLanguage()).map { toChannels(it) }
}

fun toChannels(response: SuggestsResponse): FiltersContainer.Channels {
    val channels = response.results.map {
        // Each suggestion keeps all of its fields in FilterData; only the wrapping Filter subtype
        // differs between the four converters.
        Filter.Channel(FilterData(it.id, it.name, it.url, it.accessGroup, it.type, it.lang, it.meta, it.match, it.weight))
    }
    // next_offset becomes the offset that the next call will send.
    return FiltersContainer.Channels(channels, response.search, response.next_offset)
}

fun getCountriesTask(countries: FiltersContainer.Countries, filter: SearchFilter, api: ApiConfig, store: Store): Either<OpointApiError, FiltersContainer.Countries> {
    // Same paging flow as getChannelsTask; only the result type differs.
    val nextOffset = countries.offset
    val searchTerm = countries.searchTerm
    val serverLocale = store.loadAppLanguage().serverLocale
    val token = store.loadSecretToken()!!
    return getSuggests(nextOffset, searchTerm, filter, api, serverLocale, token, store.loadAppLanguage()).map { toCountries(it) }
}

fun toCountries(response: SuggestsResponse): FiltersContainer.Countries {
    val countries = response.results.map {
        Filter.Country(FilterData(it.id, it.name, it.url, it.accessGroup, it.type, it.lang, it.meta, it.match, it.weight))
    }
    return FiltersContainer.Countries(countries, response.search, response.next_offset)
}

fun getLanguageTask(languages: FiltersContainer.Languages, filter: SearchFilter, api: ApiConfig, store: Store): Either<OpointApiError, FiltersContainer.Languages> {
    // Same paging flow as getChannelsTask, converted into languages.
    val nextOffset = languages.offset
    val searchTerm = languages.searchTerm
    val serverLocale = store.loadAppLanguage().serverLocale
    val token = store.loadSecretToken()!!
    return getSuggests(nextOffset, searchTerm, filter, api, serverLocale, token, store.loadAppLanguage()).map { toLanguages(it) }
}

fun toLanguages(response: SuggestsResponse): FiltersContainer.Languages {
    val languages = response.results.map {
        Filter.Language(FilterData(it.id, it.name, it.url, it.accessGroup, it.type, it.lang, it.meta, it.match, it.weight))
    }
    return FiltersContainer.Languages(languages, response.search, response.next_offset)
}

fun getSourceTask(sources: FiltersContainer.Sources, filter: SearchFilter, api: ApiConfig, store: Store): Either<OpointApiError, FiltersContainer.Sources> {
    // Same paging flow as getChannelsTask, converted into sources.
    val nextOffset = sources.offset
    val searchTerm = sources.searchTerm
    val serverLocale = store.loadAppLanguage().serverLocale
    val token = store.loadSecretToken()!!
    return getSuggests(nextOffset, searchTerm, filter, api, serverLocale, token, store.loadAppLanguage()).map { toSources(it) }
}

fun toSources(response: SuggestsResponse): FiltersContainer.Sources {
    val sources = response.results.map {
        Filter.Source(FilterData(it.id, it.name, it.url, it.accessGroup, it.type, it.lang, it.meta, it.match, it.weight))
    }
    return FiltersContainer.Sources(sources, response.search, response.next_offset)
}

fun getArticlesTask(query: SearchQuery, api: ApiConfig, store: Store): Either<OpointApiError, Articles> {
    val token = store.loadSecretToken()!!
    val user = store.loadUser()!!
    // Needs both a saved token and a saved user, and each throws if absent. Whether matches are
    // bolded comes from the stored show-match-context setting.
    return searchArticles(query, api, token, user, store.loadAppLanguage()).map { searchResponse -> toArticles(searchResponse, query.searchTerms, store.loadShowMatchContext()) }
}

fun toArticles(response: SearchResponse, searchTerms: List<String>, boldMatches: Boolean): Articles {
    val articles = response.searchresult.document.map { docElement ->

        val body = if(docElement.body.matches && boldMatches) docElement.body.text?.boldMatches() ?: "N/A" else docElement.body.text ?: "N/A"
        val idArticle = docElement.id_article
        val languageArticle = docElement.language.text
        // java.net.URL throws MalformedURLException on a bad orig_url, which aborts the conversion
        // of the whole response.
        val orig_url = URL(docElement.orig_url)
        val articleHeader = if(docElement.header.matches && boldMatches) docElement.header.text?.boldMatches() ?: "N/A" else docElement.header.text ?: "N/A"
        val articleSummary = if(docElement.summary.matches && boldMatches) docElement.summary.text?.boldMatches() ?: "N/A" else docElement.summary.text ?: "N/A"
        val source = docElement.first_source.sitename

        // stimestamp is stored as Int.MAX_VALUE minus the time in seconds
        val timestamp = DateTime.forInstant((Int.MAX_VALUE - docElement.stimestamp) * 1000, TimeZone.getDefault())
        // Images with a null or empty url are dropped rather than failing the article.
        val urlImages = docElement.articleimages?.articleimage?.mapNotNull { imageLink -> if (imageLink.url.isNullOrEmpty()) null else URL(imageLink.url) } ?: emptyList()


        // Unlike the other text fields, a missing quote falls back to an empty string, not "N/A".
        val quote = if(docElement.quotes.quote?.matches == true && boldMatches) docElement.quotes.quote.text?.boldMatches() ?: "N/A" else docElement.quotes.quote?.text ?: ""
        val mediatype = docElement.mediatype.text

        val articleTags = docElement.tags?.map {
            ArticleTag(it.weight, it.id)
        } ?: emptyList()

        val idSite = docElement.id_site
        // The document's own unix_timestamp is the base for each match's time offset.
        val matchesWithPosition = createMatchesWithPositionFromColorbar(docElement.colorbar, docElement.matches, docElement.unix_timestamp)
        val idSource = docElement.first_source.id
        val stimestamp = docElement.stimestamp
        val internalSearchReply = docElement.internal_search_reply.text

        // Identical documents are converted with the same rules as the main document.
        val identicalArticles = docElement.identical_documents.document.map identical@ { identicalDoc ->

            val body = if(identicalDoc.body.matches && boldMatches) identicalDoc.body.text?.boldMatches() ?: "N/A" else identicalDoc.body.text ?: "N/A"
            val idArticle = identicalDoc.id_article
            val languageArticle = identicalDoc.language.text
            val orig_url = URL(identicalDoc.orig_url)
            val articleHeader = if(identicalDoc.header.matches && boldMatches) identicalDoc.header.text?.boldMatches() ?: "N/A" else identicalDoc.header.text ?: "N/A"
            val articleSummary = if(identicalDoc.summary.matches && boldMatches) identicalDoc.summary.text?.boldMatches() ?: "N/A" else identicalDoc.summary.text ?: "N/A"
            val source = identicalDoc.first_source.sitename

            // For example, a stimestamp of Int.MAX_VALUE minus 100 yields the instant 100 seconds,
            // that is 100000 ms.
            val timestamp = DateTime.forInstant((Int.MAX_VALUE - identicalDoc.stimestamp) * 1000, TimeZone.getDefault())
            val urlImages = identicalDoc.articleimages?.articleimage?.mapNotNull { imageLink -> if (imageLink.url.isNullOrEmpty()) null else URL(imageLink.url) } ?: emptyList()


            val quote = if(identicalDoc.quotes.quote?.matches == true && boldMatches) identicalDoc.quotes.quote.text?.boldMatches() ?: "N/A" else identicalDoc.quotes.quote?.text ?: ""

            val mediatype = identicalDoc.mediatype.text

            val articleTags = identicalDoc.tags?.map {
                ArticleTag(it.weight, it.id)
            } ?: emptyList()

            val idSite = identicalDoc.id_site
            val matchesWithPosition = createMatchesWithPositionFromColorbar(identicalDoc.colorbar, identicalDoc.matches, identicalDoc.unix_timestamp)
            val idSource = identicalDoc.first_source.id
            val stimestamp = identicalDoc.stimestamp
            val internalSearchReply = identicalDoc.internal_search_reply.text


            // Identical articles get an empty list of their own, so the nesting is only one level
            // deep.
            Article(body, idArticle, languageArticle, orig_url, articleHeader, articleSummary, source, timestamp, urlImages, articleTags, quote, idSite, mediatype, internalSearchReply, matchesWithPosition, idSource, stimestamp, emptyList())
        }

        Article(body, idArticle, languageArticle, orig_url, articleHeader, articleSummary, source, timestamp, urlImages, articleTags, quote, idSite, mediatype, internalSearchReply, matchesWithPosition, idSource, stimestamp, identicalArticles)
    }
    // The search terms, context and watch_id travel with the list so that later steps can reuse
    // them.
    return Articles(articles, searchTerms, response.searchresult.context, response.searchresult.watch_id)
}

fun createMatchesWithPositionFromColorbar(colorbar: Colorbar, matches: List<SearchMatch>, unixtimestamp: Long): List<MatcheWithPosition> {
    // Colorbar items with no url are skipped, and so are items whose color has no match.
    return colorbar.item.filter { it.url != null }.mapNotNull { colorbarItem ->
        val match = matches.lastOrNull { match -> match.color == colorbarItem.color}
        // The position comes from "from" with "%" stripped, so "42.5%" gives 42.5; a non-numeric
        // value throws NumberFormatException. The time value is the item timestamp minus the
        // document timestamp plus 10, for example 1300 - 1000 + 10 = 310.
        if (match != null) MatcheWithPosition(match.text, colorbarItem.from.replace("%", "").toDouble(), (colorbarItem.url!!.unix_timestamp - unixtimestamp) + 10) else null
    }
}

fun getChartsTask(query: SearchQuery, api: ApiConfig, store: Store): Either<OpointApiError, ChartsData> {
    val token = store.loadSecretToken()!!
    val user = store.loadUser()!!
    // Needs the saved token and user, as getArticlesTask does.
    return searchCharts(query, api, token, user, store.loadAppLanguage()).map { toChartsData(it) }
}

fun toChartsData(response: SearchChartsResponse): ChartsData {

    val timeInMillis = HashMap<Long, Int>()

    for (charts in response.searchresult.document) {
        // Each document is keyed by the last moment of its day in the default time zone, so all
        // documents from one local day share a key.
        val thisDay = DateTime.forInstant(charts.unix_timestamp * 1000, TimeZone.getDefault()).getEndOfDay().getMilliseconds(TimeZone.getDefault())
        val count = timeInMillis[thisDay] ?: 0
        // Counts per day: two documents on the same day leave that day's key at 2.
        timeInMillis[thisDay] = count + 1
    }

    val aspects = response.searchresult.aspectset.aspect.map { aspect ->
        ChartData(aspect.name, aspect.aspectpart.map { AspectData(it.freq, it.name.first()) })
    }

    return ChartsData(timeInMillis, aspects)
}

fun sortTagsTask(sort: Sort, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    return when(sort) {
        is Sort.Date -> sortTags(sort.order.toString(), "date", sort.tagId, api, store.loadSecretToken()!!, store.loadAppLanguage())
        is Sort.Priority -> sortTags("desc", "priority", sort.tagId, api, store.loadSecretToken()!!, store.loadAppLanguage())
    }
}

fun saveNewProfileTask(query: SearchQuery, title: String, api: ApiConfig, store: Store): Either<OpointApiError, SaveProfile> {
    val token = store.loadSecretToken()!!
    // Only the new profile's id and name are kept from the response.
    return saveNewProfile(query, title, api, token, store.loadAppLanguage()).map { SaveProfile(it.id, it.name) }
}

fun deleteProfileTask(profileId: Long, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    val token = store.loadSecretToken()!!
    return deleteProfile(profileId, api, token, store.loadAppLanguage())
}

/**
 * The inner call has five parameters with a token and language, so it resolves to the imported API
 * function rather than calling this one again.
 */
fun sortArticles(tagId: Long, articles: List<Article>, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    val token = store.loadSecretToken()!!
    return sortArticles(tagId, articles, api, token, store.loadAppLanguage())
}

fun getWatcherTask(watchIds: List<Long>, api: ApiConfig, store: Store): Either<OpointApiError, List<Watcher>> {
    val token = store.loadSecretToken()!!
    return getWatcher(watchIds, api, token, store.loadAppLanguage()).map { toWatchers(it) }
}

/**
 * Only an active value of exactly 1 counts as active; any other number gives false.
 */
fun toWatchers(response: WatcherResponse): List<Watcher> = response.map { Watcher(it.cnt, it.active == 1, it.id) }

fun tagArticleTask(articleTagModel: ArticleTagModel, tagWeight: Int, tagId: Long, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    val token = store.loadSecretToken()!!
    // The tag weight and id are passed through as given; the result carries no data beyond success
    // or failure.
    return tagArticle(articleTagModel, tagWeight, tagId, api, token, store.loadAppLanguage())
}

fun untagArticleTask(articleTagModel: ArticleTagModel, tagId: Long, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    val token = store.loadSecretToken()!!
    return untagArticle(articleTagModel, tagId, api, token, store.loadAppLanguage())
}

fun deleteArticlesTask(articles: List<Article>, api: ApiConfig, store: Store): Either<OpointApiError, EmptyResponse> {
    val token = store.loadSecretToken()!!
    return deleteArticles(articles, api, token, store.loadAppLanguage())
}

fun getAccessControlTask(api: ApiConfig, store: Store): Either<OpointApiError, AccessSettings> {
    // Prints to standard output each time the task runs, before the token is read.
    println("access control task")
    val token = store.loadSecretToken()!!
    return getAccessSettings(api, token, store.loadAppLanguage())
}
