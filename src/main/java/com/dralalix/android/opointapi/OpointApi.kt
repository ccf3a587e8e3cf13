/*
 * Builds JSON request bodies by hand and sends them as HTTP calls to the server's REST endpoints,
 * returning each result as an Either of OpointApiError and a parsed response type. Calls that
 * carry a token share one path. A Server endpoint helper builds the HttpUrl, and
 * authorizationAndLocaleHeader supplies the headers. The client's httpGet, httpPost or httpDelete
 * then returns an Either whose HTTP failures opointApiError classifies by status, and parse or
 * parseArray turns the body into the target type through ApiConfig.fromJson. Bodies are assembled
 * with two putField overloads that append "key":value pairs straight into JsonBuilder's buffer,
 * and lists are written in their toString form.
 */
package com.dralalix.android.opointapi

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.AccessToken
import com.dralalix.android.model.AppLanguage
import com.dralalix.android.model.Article
import com.dralalix.android.model.DateTimeValue
import com.dralalix.android.model.Expression
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterData
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.model.User
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.toFilterUrlFields
import com.dralalix.functional.Either
import com.dralalix.functional.flatMap
import com.dralalix.functional.map
import com.dralalix.functional.mapLeft
import com.dralalix.http.HttpError
import com.dralalix.http.httpDelete
import com.dralalix.http.httpGet
import com.dralalix.http.httpPost
import com.dralalix.http.plus
import com.dralalix.json.JsonBuilder
import common.encodeApostrophe
import java.io.IOException
import java.util.TimeZone
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Response
import opoint.screens.ArticleTagModel

/**
 * Classifies a failed HTTP call made with a token. A FailedResponse with status 400 or 403 becomes
 * ExpiredToken carrying the token and the error, and 401 becomes SuspiciousToken. Any other
 * status, or any failure that is not a FailedResponse, becomes NetworkFail; a 500 reply, for
 * example, ends up as NetworkFail.
 */
private fun opointApiError(e: HttpError, token: AccessToken): OpointApiError =
    when (true) {
        e.isStatus400() -> OpointApiError.ExpiredToken(token, e)
        e.isStatus403() -> OpointApiError.ExpiredToken(token, e)
        e.isStatus401() -> OpointApiError.SuspiciousToken(token)
        else            -> OpointApiError.NetworkFail(e)
    }

/**
 * Headers sent on every call that carries a token: the token's fullValue after the "JWT " scheme
 * prefix, the language's serverLocale as Accept-Language, and JSON as the Accept type.
 */
private fun authorizationAndLocaleHeader(token: AccessToken, language: AppLanguage): Headers =
    Headers.Builder()
        .add("Authorization", "JWT ${token.fullValue}")
        .add("Accept-Language", language.serverLocale)
        .add("Accept", "application/json")
        .build()

// Appends a string field; the value is always written as a quoted, escaped JSON string.
private fun JsonBuilder.putField(key: String, value: String) {
    // Kotlin picks this overload over the Any one whenever the argument's static type is String,
    // so such values are always quoted and escaped. An empty buffer means this is the first field,
    // so no leading comma is written; a value x"y under key a appends "a":"x\"y".
    val json = "\"${escapeJson(value)}\""
    buffer.append(if (buffer.length == 0) "\"$key\":$json" else ",\"$key\":$json")
}

private fun escapeJson(value: String): String {
    // The extra 16 is only starting capacity for a few escapes; the builder grows if more are
    // needed.
    val sb = StringBuilder(value.length + 16)
    for (c in value) {
        when (c) {
            '"'  -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.toInt())) else sb.append(c)
        }
    }
    return sb.toString()
}

// Appends a field whose value is written as is (numbers, booleans, rendered lists, nested builders).
private fun JsonBuilder.putField(key: String, value: Any) {
    // The value is inserted by string interpolation, so its toString is written unquoted and
    // unescaped. For a List, Kotlin's toString yields [a, b], which is a valid JSON array when
    // each element is already JSON text; an empty list gives []. The first-field comma rule
    // matches the String overload.
    buffer.append(if (buffer.length == 0) "\"$key\":$value" else ",\"$key\":$value")
}

/**
 * Reads the whole body with OkHttp's string(), which consumes and closes it, so the body can be
 * read only once, then hands the text to fromJson for T. Reified T allows T::class.java inside the
 * inline function. Parse failures become ParsingFail, while an IOException from reading the body
 * is thrown rather than returned as a Left.
 */
@Throws(IOException::class)
private inline fun <reified T> parse(api: ApiConfig, response: Response): Either<OpointApiError.ParsingFail, T> =
    api.fromJson(response.body().string(), T::class.java)
        .mapLeft { OpointApiError.ParsingFail(it) }

// Wraps the response body in an object under the key "array" so a top-level JSON array can be parsed.
@Throws(IOException::class)
private inline fun <reified T> parseArray(api: ApiConfig, response: Response): Either<OpointApiError.ParsingFail, T> =
    api.fromJson("{ \"array\": ${response.body().string()} }", T::class.java)
        .mapLeft { OpointApiError.ParsingFail(it) }

/**
 * True only for a FailedResponse whose code is 400; any other HttpError variant gives false.
 */
fun HttpError.isStatus400(): Boolean =
    when (this) {
        is HttpError.FailedResponse -> this.code == 400
        else                        -> false
    }

/**
 * Same check as isStatus400, for code 401.
 */
fun HttpError.isStatus401(): Boolean =
    when (this) {
        is HttpError.FailedResponse -> this.code == 401
        else                        -> false
    }

/**
 * Same check as isStatus400, for code 403.
 */
fun HttpError.isStatus403(): Boolean =
    when (this) {
        is HttpError.FailedResponse -> this.code == 403
        else                        -> false
    }


/**
 * Each endpoint helper appends a fixed path string to the server's base url with the plus operator
 * from the http package, interpolating ids into the path where needed.
 */
private fun Server.accessSettings(): HttpUrl {
    return url + "/settings/"
}

private fun Server.getToken(): HttpUrl {
    return url + "/auth/get-token/"
}

private fun Server.refreshToken(): HttpUrl {
    return url + "/auth/refresh-token/"
}

private fun Server.serverTime(): HttpUrl {
    return url + "/auth/get-server-time/"
}

private fun Server.profiles(): HttpUrl {
    return url + "/profiles"
}

/**
 * The profile id goes into the path, so id 42 gives /profiles/42/.
 */
private fun Server.deleteProfiles(profileId: Long): HttpUrl {
    return url + "/profiles/$profileId/"
}

private fun Server.newProfiles(): HttpUrl {
    return url + "/profiles/"
}

private fun Server.tags(): HttpUrl {
    return url + "/tags"
}

/**
 * The tag id goes into the path, so tag 5 gives /tags/5/sort/custom/.
 */
private fun Server.sortArticles(tagId: Long): HttpUrl {
    return url + "/tags/$tagId/sort/custom/"
}

private fun Server.search(): HttpUrl {
    return url + "/search/"
}

/**
 * watchId is inserted as given; getWatcher passes a comma-joined list of ids here.
 */
private fun Server.watch(watchId: String): HttpUrl {
    return url + "/watchqueries/${watchId}/"
}

private fun Server.tag(tagId: Long): HttpUrl {
    return url + "tags/$tagId/articles/tag/"
}

private fun Server.untag(tagId: Long): HttpUrl {
    return url + "tags/$tagId/articles/untag/"
}

private fun Server.delete(): HttpUrl {
    return url + "articles/delete/"
}

private fun Server.sortTags(tagId: Long): HttpUrl {
    return url + "/tags/${tagId}/sort/"
}

/**
 * Concatenates the suggest path in a fixed order: app language plus "_1:UTC 2", then 0, 20 and the
 * offset, then 0 and 2147483647, then the filter's url fields appended directly, a space, a slash
 * and the search term. For language en, offset 40, term oslo and empty filter fields, this gives
 * suggest/en_1:UTC 2/0/20/40/0/2147483647 /oslo.
 */
private fun Server.suggests(offset: String, searchTerm: String, appLanguage: String, filter: SearchFilter): HttpUrl {
    val filterUrlFields: String = filter.toFilterUrlFields()
    return url + ("suggest/" + appLanguage + "_1:UTC 2/0/20/" + offset + "/0/2147483647" + filterUrlFields + " /" + searchTerm)
}


/**
 * Posts username and password to the get-token endpoint with only an Accept header, since no token
 * exists yet. Every HTTP failure, whatever its status, becomes NetworkFail because opointApiError
 * needs a token. A body that fromJson cannot read as LoginResponse becomes ParsingFail.
 */
fun login(api: ApiConfig, credentials: UserCredentials): Either<OpointApiError, LoginResponse> {
    // @formatter:off
    val json =
        JsonBuilder().apply {
            // Both go through the String overload, so quotes or backslashes in a password are
            // escaped instead of ending the JSON string.
            putField("username", credentials.username)
            putField("password", credentials.password)
        }.toString()

    return api.client.httpPost(api.server.getToken(), json, Headers.Builder().add("Accept", "application/json").build()).mapLeft(OpointApiError::NetworkFail)
        .flatMap { response ->
            api.fromJson(response.body().string(), LoginResponse::class.java).mapLeft(OpointApiError::ParsingFail)
        }
    // @formatter:on
}

/**
 * Prints the prefix, a separator and the receiver to standard output, then returns the receiver
 * unchanged, so it can sit inside a call chain without altering the value.
 */
fun <A> A.log(prefix: String = ""): A {
    println("$prefix ---- $this")
    return this
}

/**
 * Maps a failed token call to a TokenError. Status 400 or 403 gives InvalidToken with the token's
 * full value, and everything else, including 401, gives NetworkFail. Unlike opointApiError, there
 * is no separate case for 401.
 */
private fun tokenError(e: HttpError, token: AccessToken): TokenError {
    return when (true) {
        e.isStatus400() -> TokenError.InvalidToken(token.fullValue)
        e.isStatus403() -> TokenError.InvalidToken(token.fullValue)
        else            -> TokenError.NetworkFail(e)
    }
}

/**
 * Posts the current token's full value to obtain a refreshed one. Failures go through
 * opointApiError, so a 400 or 403 reply returns ExpiredToken and a 401 returns SuspiciousToken,
 * which lets the caller tell a rejected token from a network problem.
 */
@Throws(IOException::class)
fun refreshToken(api: ApiConfig, token: AccessToken): Either<OpointApiError, RefreshTokenResponse> {
    // @formatter:off
    val json = JsonBuilder().apply { putField("token", token.fullValue) }.toString()

    return api.client.httpPost(api.server.refreshToken(), json, Headers.Builder().add("Accept", "application/json").build())
        .mapLeft { opointApiError(it, token) }
        .flatMap { response ->
            api.fromJson(response.body().string(), RefreshTokenResponse::class.java)
                .mapLeft(OpointApiError::ParsingFail)
        }
    // @formatter:on
}

/**
 * Sends an unauthenticated GET for the server time. Any HTTP failure becomes NetworkFail, and an
 * unreadable body becomes ParsingFail.
 */
@Throws(IOException::class)
fun getServerTime(api: ApiConfig): Either<OpointApiError, ServerTimeResponse> {
    // @formatter:off
    return api.client.httpGet(api.server.serverTime(), Headers.Builder().add("Accept", "application/json").build()).mapLeft(OpointApiError::NetworkFail)
        .flatMap { response ->
            api.fromJson(response.body().string(), ServerTimeResponse::class.java)
                .mapLeft(OpointApiError::ParsingFail)
        }
    // @formatter:on
}

/**
 * Sends a GET for the profile list with the auth headers. Status errors are classified by
 * opointApiError, and the body is parsed into ProfilesResponse.
 */
fun getProfiles(api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, ProfilesResponse> {
    return api.client.httpGet(api.server.profiles(), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<ProfilesResponse>(api, it) }
}

/**
 * Sends a DELETE for one profile by id. The reply body is still parsed, as EmptyResponse, so a
 * ParsingFail can follow a successful status.
 */
fun deleteProfile(profileId: Long, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    return api.client.httpDelete(api.server.deleteProfiles(profileId), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}

/**
 * Uses parseArray, so the reply body is wrapped under the key "array" before AccessSettings is
 * parsed from it.
 */
fun getAccessSettings(api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, AccessSettings> {
    return api.client.httpGet(api.server.accessSettings(), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parseArray<AccessSettings>(api, it) }
}

fun getTags(api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, TagsResponse> {
    return api.client.httpGet(api.server.tags(), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<TagsResponse>(api, it) }
}

/**
 * Sends the new article order for a tag. Each article becomes an object with id_article and
 * id_site, kept in list order, and the list's toString renders them as one JSON array.
 */
fun sortArticles(tagId: Long, articles: List<Article>, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    val json = JsonBuilder().apply {
        putField("articles", articles.map { article ->
            JsonBuilder().apply {
                putField("id_article", article.articleId)
                putField("id_site", article.webId)
            }.toString()
        })
    }.toString()

    return api.client.httpPost(api.server.sortArticles(tagId), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}

/**
 * Sends a GET for search suggestions. appLanguage goes into the path while language only sets the
 * Accept-Language header, so the two can differ.
 */
fun getSuggests(offset: String, term: String, filter: SearchFilter, api: ApiConfig, appLanguage: String, token: AccessToken, language: AppLanguage): Either<OpointApiError, SuggestsResponse> {
    return api.client.httpGet(api.server.suggests(offset, term, appLanguage, filter), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<SuggestsResponse>(api, it) }
}

/**
 * Posts a search built from the query's expressions and params, and parses the reply as
 * SearchResponse. Expressions with no filters or no search terms are dropped before rendering.
 */
fun searchArticles(query: SearchQuery, api: ApiConfig, token: AccessToken, user: User, language: AppLanguage): Either<OpointApiError, SearchResponse> {
    // @formatter:off
    val json = JsonBuilder().apply {
        // A FilterExpression yields one object, while a TermExpression yields one object per
        // search term, joined with commas into a single list element. Once rendered, they all sit
        // as siblings in one array: a filter expression plus a term expression with terms a and b
        // gives three entries.
        putField("expressions", query.expressions.filter { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> expression.searchline.isNotEmpty()
                is Expression.TermExpression   -> expression.searchTerms.isNotEmpty()
            }
        }.map { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> JsonBuilder().apply {
                    putField("linemode", linemode(expression.filterType))
                    putField("searchline", JsonBuilder().apply {
                        // Each filter is rendered by filter(), which throws
                        // IllegalArgumentException for a Filter kind it does not handle. That
                        // exception leaves this function directly instead of becoming a Left.
                        putField("filters", expression.searchline.map { filter(it) })
                    })
                }.toString()

                is Expression.TermExpression -> expression.searchTerms.map { searchTerm ->
                    JsonBuilder().apply {
                        putField("linemode", linemode(expression.filterType))
                        putField("searchline", JsonBuilder().apply {
                            // The term goes through encodeApostrophe first and is then
                            // JSON-escaped by the String overload.
                            putField("searchterm", searchTerm.encodeApostrophe())
                        })
                    }.toString()
                }.joinToString(",") { it }
            }
        })
        putField("params", JsonBuilder().apply {
            putField("acceptedcacheage", query.params.acceptedcacheage)
            putField("allsubject", query.params.allsubject)
            putField("groupidentical", query.params.groupidentical)
            putField("picture_types", query.params.pictureTypes)
            putField("watch_id", query.params.watchId)
            // colorbaropt pixels here and main colorbar below are fixed values, not taken from the
            // query params.
            putField("colorbaropt", JsonBuilder().apply { putField("pixels", 0) })
            putField("id_user", user.id)
            putField("identical", JsonBuilder().apply { putField("inherit", query.params.identical.inherit) })
            putField("main", JsonBuilder().apply {
                putField("header", query.params.main.header)
                putField("matches", query.params.main.matches)
                putField("quotes", query.params.main.quotes)
                putField("summary", query.params.main.summary)
                putField("colorbar", 1)
                putField("text", query.params.main.text)
            })
            // context is sent only when it contains non-whitespace text; otherwise the key is
            // omitted.
            if (query.params.context.isNotBlank()) {
                putField("context", query.params.context)
            }
            // Date bounds are sent only for the Date variant: the end of the newest day and the
            // start of the oldest day in the device's default time zone. Integer division turns
            // the milliseconds into whole seconds. Any other DateTimeValue leaves the key out.
            if (query.params.newest is DateTimeValue.Date) {
                putField("newest", query.params.newest.date.endOfDay.getMilliseconds(TimeZone.getDefault()) / 1000)
            }
            if (query.params.oldest is DateTimeValue.Date) {
                putField("oldest", query.params.oldest.date.startOfDay.getMilliseconds(TimeZone.getDefault()) / 1000)
            }
        })
    }.toString()
    // @formatter:on

    return api.client.httpPost(api.server.search(), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<SearchResponse>(api, it) }
}

/**
 * Builds the same expressions array as searchArticles but a different params set: it adds
 * compute_aspects and requestedarticles and drops allsubject, identical and colorbar. The body
 * goes to the same search endpoint, and the reply is parsed as SearchChartsResponse.
 */
fun searchCharts(query: SearchQuery, api: ApiConfig, token: AccessToken, user: User, language: AppLanguage): Either<OpointApiError, SearchChartsResponse> {
    // @formatter:off
    val json = JsonBuilder().apply {
        putField("expressions", query.expressions.filter { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> expression.searchline.isNotEmpty()
                is Expression.TermExpression   -> expression.searchTerms.isNotEmpty()
            }
        }.map { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> JsonBuilder().apply {
                    putField("linemode", linemode(expression.filterType))
                    putField("searchline", JsonBuilder().apply {
                        putField("filters", expression.searchline.map { filter(it) })
                    })
                }.toString()

                is Expression.TermExpression -> expression.searchTerms.map { searchTerm ->
                    JsonBuilder().apply {
                        putField("linemode", linemode(expression.filterType))
                        putField("searchline", JsonBuilder().apply {
                            // Unlike searchArticles, the term skips encodeApostrophe and is only
                            // JSON-escaped.
                            putField("searchterm", searchTerm)
                        })
                    }.toString()
                }.joinToString(",") { it }
            }
        })
        putField("params", JsonBuilder().apply {
            putField("acceptedcacheage", query.params.acceptedcacheage)
            putField("groupidentical", query.params.groupidentical)
            putField("compute_aspects", query.params.computeAspects)
            putField("requestedarticles", query.params.requestedArticles)
            putField("picture_types", query.params.pictureTypes)
            putField("watch_id", query.params.watchId)
            putField("id_user", user.id)
            putField("main", JsonBuilder().apply {
                putField("header", query.params.main.header)
                putField("matches", query.params.main.matches)
                putField("quotes", query.params.main.quotes)
                putField("summary", query.params.main.summary)
                putField("text", query.params.main.text)
            })
            if (query.params.context.isNotBlank()) {
                putField("context", query.params.context)
            }
            // The date bounds and context follow the same rules as in searchArticles: omitted
            // unless set, and sent as seconds in the default time zone.
            if (query.params.newest is DateTimeValue.Date) {
                putField("newest", query.params.newest.date.endOfDay.getMilliseconds(TimeZone.getDefault()) / 1000)
            }
            if (query.params.oldest is DateTimeValue.Date) {
                putField("oldest", query.params.oldest.date.startOfDay.getMilliseconds(TimeZone.getDefault()) / 1000)
            }
        })
    }.toString()
    // @formatter:on

    return api.client.httpPost(api.server.search(), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<SearchChartsResponse>(api, it) }
}

// R – include, E – exclude
fun linemode(filterType: FilterType): String =
    if (filterType == FilterType.Included) "R" else "E"

// @formatter:off
fun filter(filter: Filter): String =
    when (filter)
    {
        is Filter.Channel      -> filterData(filter.data)
        is Filter.Source       -> filterData(filter.data)
        is Filter.Country      -> filterData(filter.data)
        is Filter.Language     -> filterData(filter.data)
        is Filter.SearchTag    -> JsonBuilder().apply {
            // The tag id is converted to a string, so it is written quoted. The SearchProfile id
            // below goes through the Any overload and is written as is.
            putField("id", filter.id.toString())
            putField("type", "basket")
        }.toString()
        is Filter.SearchProfile -> JsonBuilder().apply {
            putField("id", filter.id)
            putField("type", "profile")
        }.toString()
        else                   -> throw IllegalArgumentException("Cant parse empty filter")
    }

/**
 * Writes every FilterData field in a fixed order. Each value picks the String or Any overload by
 * its declared type, so string fields are quoted and escaped and the rest are written raw.
 */
fun filterData(filterData: FilterData): String =
    JsonBuilder().apply {
        putField("accessGroup", filterData.accessGroup)
        putField("id", filterData.id)
        putField("name", filterData.name)
        putField("lang", filterData.lang)
        putField("match", filterData.match)
        putField("type", filterData.type)
        putField("url", filterData.url)
        putField("weight", filterData.weight)
        putField("meta", filterData.meta)
    }.toString()
// @formatter:on

fun sortTags(sortOrder: String, sortType: String, tagId: Long, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    // The body holds the sort order and type as JSON strings, while the tag id goes in the url
    // path.
    val json = JsonBuilder().apply {
        putField("sortOrder", sortOrder)
        putField("sortType", sortType)
    }.toString()

    return api.client.httpPost(api.server.sortTags(tagId), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}

/**
 * Posts a new profile named title, with its expressions under "items" and a fixed paren of 0.
 * Items are built the same way as the search expressions: empty expressions are dropped, each
 * search term gets one object, and apostrophes are not encoded.
 */
fun saveNewProfile(query: SearchQuery, title: String, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, NewProfileResponse> {
    // @formatter:off
    val json = JsonBuilder().apply {
        putField("name", title)
        append("statistics", "null")
        putField("paren", 0)
        putField("items", query.expressions.filter { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> expression.searchline.isNotEmpty()
                is Expression.TermExpression   -> expression.searchTerms.isNotEmpty()
            }
        }.map { expression ->
            when (expression)
            {
                is Expression.FilterExpression -> JsonBuilder().apply {
                    putField("linemode", linemode(expression.filterType))
                    putField("searchline", JsonBuilder().apply {
                        putField("filters", expression.searchline.map { filter(it) })
                    })
                }.toString()

                is Expression.TermExpression -> expression.searchTerms.map { searchTerm ->
                    JsonBuilder().apply {
                        putField("linemode", linemode(expression.filterType))
                        putField("searchline", JsonBuilder().apply {
                            putField("searchterm", searchTerm)
                        })
                    }.toString()
                }.joinToString(",") { it }
            }
        })
    }.toString()
    // @formatter:on

    return api.client.httpPost(api.server.newProfiles(), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<NewProfileResponse>(api, it) }
}

fun getWatcher(watchIds: List<Long>, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, WatcherResponse> {
    // The ids are joined with commas and no spaces into one path segment, so ids 3 and 7 give
    // /watchqueries/3,7/. An empty list leaves the segment empty.
    return api.client.httpGet(api.server.watch(watchIds.map { it.toString() }.joinToString(",")), authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<WatcherResponse>(api, it) }
}

/**
 * Tags articles under tagId with weight tagWeight. Each entry in articlesToTag contributes its own
 * object followed by one object per alternative article, joined into a single list element. The
 * rendered "articles" array is therefore flat: an article with two alternatives adds three sibling
 * entries.
 */
fun tagArticle(tagArticleModel: ArticleTagModel, tagWeight: Int, tagId: Long, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    // @formatter:off
    val json = JsonBuilder().apply {
        putField("articles", tagArticleModel.articlesToTag.map { likearticle ->
            StringBuilder().apply {
                append(JsonBuilder().apply {
                    putField("id_article", likearticle.articleId)
                    putField("id_site", likearticle.webId)
                    putField("matchinfo", likearticle.matchInfo)
                    // stimestamp is Int.MAX_VALUE minus the creation time in whole seconds, so
                    // older articles get larger values. An article created at second 1000000000
                    // gets 2147483647 - 1000000000 = 1147483647.
                    putField("stimestamp", Int.MAX_VALUE - likearticle.created.getMilliseconds(TimeZone.getDefault()) / 1000)
                }.toString())
                // alternative articles follow the article as siblings in the same array
                append(if (likearticle.alternativeArticles.size > 0) "," else "")
                // With no alternatives, this appends an empty string and the comma above is
                // skipped as well, so no stray separator appears.
                append(likearticle.alternativeArticles.map { alternativeArticle ->
                    JsonBuilder().apply {
                        putField("id_article", alternativeArticle.articleId)
                        putField("id_site", alternativeArticle.webId)
                        putField("matchinfo", alternativeArticle.matchInfo)
                        putField("stimestamp", Int.MAX_VALUE - alternativeArticle.created.getMilliseconds(TimeZone.getDefault()) / 1000)
                    }.toString()
                }.joinToString(",") { it })
            }.toString()
        })
        putField("weight", tagWeight)
    }.toString()
    // @formatter:on

    return api.client.httpPost(api.server.tag(tagId), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}

/**
 * Removes tag tagId from the same flattened set of articles and alternatives that tagArticle
 * builds, using the same per-article fields. The weight is always sent as 1 instead of being taken
 * from a parameter.
 */
fun untagArticle(tagArticleModel: ArticleTagModel, tagId: Long, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    // @formatter:off
    val json = JsonBuilder().apply {
        putField("articles", tagArticleModel.articlesToTag.map { likearticle ->
            StringBuilder().apply {
                append(JsonBuilder().apply {
                    putField("id_article", likearticle.articleId)
                    putField("id_site", likearticle.webId)
                    putField("matchinfo", likearticle.matchInfo)
                    putField("stimestamp", Int.MAX_VALUE - likearticle.created.getMilliseconds(TimeZone.getDefault()) / 1000)
                }.toString())
                // alternative articles follow the article as siblings in the same array
                append(if (likearticle.alternativeArticles.size > 0) "," else "")
                append(likearticle.alternativeArticles.map { alternativeArticle ->
                    JsonBuilder().apply {
                        putField("id_article", alternativeArticle.articleId)
                        putField("id_site", alternativeArticle.webId)
                        putField("matchinfo", alternativeArticle.matchInfo)
                        putField("stimestamp", Int.MAX_VALUE - alternativeArticle.created.getMilliseconds(TimeZone.getDefault()) / 1000)
                    }.toString()
                }.joinToString(",") { it })
            }.toString()
        })
        putField("weight", 1)
    }.toString()
    // @formatter:on

    return api.client.httpPost(api.server.untag(tagId), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}

/**
 * Deletes the given articles in one POST to the delete endpoint. Each article becomes an object
 * with id_article, id_site, the same reversed stimestamp used for tagging, and matchinfo;
 * alternative articles are not added.
 */
fun deleteArticles(articles: List<Article>, api: ApiConfig, token: AccessToken, language: AppLanguage): Either<OpointApiError, EmptyResponse> {
    val json = JsonBuilder().apply {
        putField("articles", articles.map { article ->
            JsonBuilder().apply {
                putField("id_article", article.articleId)
                putField("id_site", article.webId)
                putField("stimestamp", Int.MAX_VALUE - article.created.getMilliseconds(TimeZone.getDefault()) / 1000)
                putField("matchinfo", article.matchInfo)
            }.toString()
        })
    }.toString()

    return api.client.httpPost(api.server.delete(), json, authorizationAndLocaleHeader(token, language))
        .mapLeft { opointApiError(it, token) }
        .flatMap { parse<EmptyResponse>(api, it) }
}
