/*
 * Sets up the app's shared objects. A Gson instance reads and writes the sealed screen, backstack,
 * date, expression and filter hierarchies by a type tag. A Store keeps tokens and settings in
 * shared preferences and holds fetched API results in Rx BehaviorSubjects. An OkHttp client and a
 * JSON parser that rejects error bodies go into ApiConfig, and that config and the store go into
 * the TaskInterpreter, which runs on the Android main thread. appContext and tracker use notNull
 * delegates, so they must be assigned before any preference-backed store method runs; reading them
 * earlier throws IllegalStateException.
 */
package com.dralalix.android.config

import android.content.Context
import android.content.res.Resources
import com.google.android.gms.analytics.Tracker
import com.google.gson.GsonBuilder
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.AccessToken
import com.dralalix.android.model.AppLanguage
import com.dralalix.android.model.Articles
import com.dralalix.android.model.ChartsDataWithKey
import com.dralalix.android.model.DateTimeValue
import com.dralalix.android.model.Expression
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.model.User
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.ApiConfig
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.opointapi.Server
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.Either
import com.dralalix.functional.Result
import com.dralalix.functional.failure
import com.dralalix.functional.invoke
import com.dralalix.functional.success
import com.dralalix.json.FromJson
import com.dralalix.json.NotParsed
import com.dralalix.json.registerTypes
import com.dralalix.json.toJson
import com.dralalix.utils.bg
import com.dralalix.utils.booleanPreference
import com.dralalix.utils.deletePreference
import com.dralalix.utils.longPreference
import com.dralalix.utils.prefCount
import com.dralalix.utils.prefCounter
import com.dralalix.utils.saveCounter
import com.dralalix.utils.saveToPreferences
import com.dralalix.utils.stringPreference
import com.pnikosis.materialishprogress.ProgressWheel
import kotlin.properties.Delegates
import okhttp3.OkHttpClient
import opoint.Store
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Each RuntimeTypeAdapterFactory writes a field naming the concrete subclass and reads that field
 * back to choose the subclass. A Screen subtype missing from this list cannot be written or
 * restored through the Screen base type.
 */
private val screens = RuntimeTypeAdapterFactory.of(Screen::class.java)
        .registerSubtype(Screen.Login::class.java)
        .registerSubtype(Screen.Home::class.java)
        .registerSubtype(Screen.Search::class.java)
        .registerSubtype(Screen.ProfileFilter::class.java)
        .registerSubtype(Screen.CountryFilter::class.java)
        .registerSubtype(Screen.ChannelFilter::class.java)
        .registerSubtype(Screen.LanguageFilter::class.java)
        .registerSubtype(Screen.DateFilter::class.java)
        .registerSubtype(Screen.SourceFilter::class.java)
        .registerSubtype(Screen.Articles::class.java)
        .registerSubtype(Screen.Settings::class.java)
        .registerSubtype(Screen.ArticlePager::class.java)
        .registerSubtype(Screen.Charts::class.java)

/**
 * Both Backstack subtypes must be registered, or a stored stack that contains either one fails to
 * parse.
 */
private val backstack = RuntimeTypeAdapterFactory.of(Backstack::class.java)
        .registerSubtype(Backstack.Item::class.java)
        .registerSubtype(Backstack.End::class.java)

/**
 * DateTimeValue has two cases, so a stored unselected date can be told apart from a real Date when
 * it is read back.
 */
private val dateTime = RuntimeTypeAdapterFactory.of(DateTimeValue::class.java)
        .registerSubtype(DateTimeValue.NotSelected::class.java)
        .registerSubtype(DateTimeValue.Date::class.java)

private val expression = RuntimeTypeAdapterFactory.of(Expression::class.java)
        .registerSubtype(Expression.FilterExpression::class.java)
        .registerSubtype(Expression.TermExpression::class.java)

/**
 * Every Filter case the store caches or persists must appear here, including None.
 */
private val filter = RuntimeTypeAdapterFactory.of(Filter::class.java)
        .registerSubtype(Filter.Channel::class.java)
        .registerSubtype(Filter.Country::class.java)
        .registerSubtype(Filter.Language::class.java)
        .registerSubtype(Filter.SearchProfile::class.java)
        .registerSubtype(Filter.Source::class.java)
        .registerSubtype(Filter.SearchTag::class.java)
        .registerSubtype(Filter.None::class.java)

/**
 * This single instance serves preferences, tokens, app language and every API response parsed by
 * fromJson below.
 */
val gson = GsonBuilder().registerTypes(
        screens,
        backstack,
        dateTime,
        expression,
        filter,
        RuntimeTypeAdapterFactory.of(ProgressWheel::class.java)).create()

/**
 * Every preference-backed store method reads this context, so it must be set before the first such
 * call.
 */
var appContext: Context by Delegates.notNull()

var tracker: Tracker by Delegates.notNull()

/**
 * There are two kinds of storage. Preference-backed values survive a restart. Subject-backed
 * caches live only in memory and replay their latest value to each new subscriber.
 */
val store = object : Store {
    private val loginResponse = BehaviorSubject.create<Result<OpointApiError, Unit>>()
    // The cast picks the BehaviorSubject overload that takes a default value, so a subscriber gets
    // null at once, meaning nothing has loaded yet.
    private val accessSettings = BehaviorSubject.create<Result<OpointApiError, AccessSettings>>(null as Result<OpointApiError, AccessSettings>?)
    private val profiles = BehaviorSubject.create<Result<OpointApiError, List<Filter.SearchProfile>>>(null as Result<OpointApiError, List<Filter.SearchProfile>>?)
    // The String stays paired with its result through caching and replay, so a subscriber receives
    // both together.
    private val channels = BehaviorSubject.create<Pair<Result<OpointApiError, FiltersContainer.Channels>, String>>(null as Pair<Result<OpointApiError, FiltersContainer.Channels>, String>?)
    private val countries = BehaviorSubject.create<Pair<Result<OpointApiError, FiltersContainer.Countries>, String>>(null as Pair<Result<OpointApiError, FiltersContainer.Countries>, String>?)
    private val languages = BehaviorSubject.create<Pair<Result<OpointApiError, FiltersContainer.Languages>, String>>(null as Pair<Result<OpointApiError, FiltersContainer.Languages>, String>?)
    private val sources = BehaviorSubject.create<Pair<Result<OpointApiError, FiltersContainer.Sources>, String>>(null as Pair<Result<OpointApiError, FiltersContainer.Sources>, String>?)
    private val tags = BehaviorSubject.create<Result<OpointApiError, List<Filter.SearchTag>>>(null as Result<OpointApiError, List<Filter.SearchTag>>?)
    private val articles = BehaviorSubject.create<Pair<Result<OpointApiError, Articles>, String>>(null as Pair<Result<OpointApiError, Articles>, String>?)
    private val charts = BehaviorSubject.create<ChartsDataWithKey>(null as ChartsDataWithKey?)
    // Unlike the filter caches, this one is created without a default, so subscribers get nothing
    // until cacheWatchers is first called.
    private val watchers = BehaviorSubject.create<List<Pair<Result<OpointApiError, Watcher>, WatcherFilter>>>()

    // The server time value stored here feeds the salt that loadSecretToken computes.
    override fun saveServerTimeScrew(serverTimeSeconds: Long) {
        appContext.saveToPreferences("ServerScrew" to serverTimeSeconds)
    }

    override fun loadServerTimeScrew() = appContext.longPreference("ServerScrew")

    override fun saveAccessToken(token: AccessToken?) {
        // A null token is passed through as null rather than serialized.
        val tokenStr = token?.toJson(gson)
        appContext.saveToPreferences("AccessToken" to tokenStr)
    }

    override fun loadAccessToken(): AccessToken? {
        val tokenStr = appContext.stringPreference("AccessToken")
        // If nothing is stored, this returns null. If the stored JSON is malformed, Gson throws
        // instead.
        return tokenStr?.let { gson.fromJson(tokenStr, AccessToken::class.java) }
    }

    // Returns null when no token is stored. Otherwise it copies the token, setting its first
    // constructor property to fullValue followed by the salt computed from the stored server time
    // value.
    override fun loadSecretToken() = loadAccessToken()?.let { it.copy(it.fullValue + it.salt(loadServerTimeScrew())) }

    override fun saveDateHint(visibility: Boolean) {
        appContext.saveToPreferences("dateHint" to visibility)
    }

    // The preference is read once, when this is called. A later saveDateHint does not emit on an
    // Observable that was already returned.
    override fun dateHint() = Observable.just(appContext.booleanPreference("dateHint"))

    // Cached login results are replayed to later subscribers, until removeUser replaces them with
    // LoginRequired.
    override fun cacheLoginResponse(response: Result<OpointApiError, Unit>) = loginResponse(response)

    override fun loginResponse() = loginResponse

    override fun cacheAccessSettings(items: Result<OpointApiError, AccessSettings>) = accessSettings.invoke(items)

    override fun accessSettings() = accessSettings

    override fun cacheProfiles(items: Result<OpointApiError, List<Filter.SearchProfile>>) = profiles.invoke(items)

    override fun profiles() = profiles

    override fun cacheTags(items: Result<OpointApiError, List<Filter.SearchTag>>) = tags.invoke(items)

    override fun tags() = tags

    // The user is stored as Gson JSON and read back by loadUser through the same Gson instance.
    override fun saveUser(user: User?) {
        val userStr = user?.toJson(gson)
        appContext.saveToPreferences("user" to userStr)
    }

    override fun loadUser(): User? {
        val tokenStr = appContext.stringPreference("user")
        return tokenStr?.let { gson.fromJson(tokenStr, User::class.java) }
    }

    // Deletes the stored user, token and display preferences. The ServerScrew value is kept, so
    // loadSecretToken still has a salt source after the next login.
    override fun removeUser() {
        appContext.deletePreference("user")
        appContext.deletePreference("AccessToken")
        appContext.deletePreference("UseImages")
        appContext.deletePreference("DifferentImages")
        appContext.deletePreference("UseImages")
        appContext.deletePreference("RankArticles")
        appContext.deletePreference("matchContext")
        appContext.deletePreference("TextFormat")
        appContext.deletePreference("AppLanguage")
        appContext.deletePreference("dateHint")

        // Clears every counter in the counter preferences at once, including tag counts. apply()
        // writes to disk asynchronously.
        appContext.prefCounter().edit().clear().apply()
        // Pushing null puts these subjects back into the "not loaded" state that new subscribers
        // also see. Articles, charts, watchers and access settings keep their last values; the
        // login response becomes LoginRequired, so the Login screen does not replay a success.
        loginResponse.onNext(Result.Failure(OpointApiError.LoginRequired))
        profiles.onNext(null)
        channels.onNext(null)
        tags.onNext(null)
        countries.onNext(null)
        languages.onNext(null)
        sources.onNext(null)
    }

    // Each cache method pushes into its subject, and the matching load method returns that same
    // subject. Subscribers therefore see the current value and every later cache call.
    override fun cacheChannels(items: Pair<Result<OpointApiError, FiltersContainer.Channels>, String>) = channels(items)

    override fun loadChannels() = channels

    override fun cacheCountries(items: Pair<Result<OpointApiError, FiltersContainer.Countries>, String>) = countries(items)

    override fun loadCountries() = countries

    override fun cacheLanguages(items: Pair<Result<OpointApiError, FiltersContainer.Languages>, String>) = languages(items)

    override fun loadLanguages() = languages

    override fun cacheSources(items: Pair<Result<OpointApiError, FiltersContainer.Sources>, String>) = sources(items)

    override fun loadSources() = sources

    // Articles and charts are not reset in removeUser, so their last values stay available to new
    // subscribers.
    override fun cacheArticles(items: Pair<Result<OpointApiError, Articles>, String>) = articles(items)

    override fun loadArticles() = articles

    override fun cacheChartsWithKey(items: ChartsDataWithKey) = charts(items)

    override fun loadChartsWithKey() = charts

    // Each boolean setting has its own key, and removeUser deletes that key so the setting returns
    // to the preference default.
    override fun useImages(use: Boolean) {
        appContext.saveToPreferences("UseImages" to use)
    }

    override fun loadUseImages() = appContext.booleanPreference("UseImages")

    override fun useDifferentImageSizes(use: Boolean) {
        appContext.saveToPreferences("DifferentImages" to use)
    }

    override fun loadDifferentImageSizes() = appContext.booleanPreference("DifferentImages")

    override fun useRankArticles(use: Boolean) {
        appContext.saveToPreferences("RankArticles" to use)
    }

    override fun loadUseRankArticles() = appContext.booleanPreference("RankArticles")

    override fun useShowMatchContext(use: Boolean) {
        appContext.saveToPreferences("matchContext" to use)
    }

    override fun loadShowMatchContext() = appContext.booleanPreference("matchContext")

    override fun useTextFormat(use: Boolean) {
        appContext.saveToPreferences("TextFormat" to use)
    }

    override fun loadUseTextFormat() = appContext.booleanPreference("TextFormat")

    override fun appLanguage(language: AppLanguage) {
        appContext.saveToPreferences("AppLanguage" to language.toJson(gson))
    }

    // A language saved as JSON takes priority. Otherwise the language is derived from the system
    // locale.
    override fun loadAppLanguage(): AppLanguage {
        val appLanguage = appContext.stringPreference("AppLanguage")
        return appLanguage?.let {
            gson.fromJson(appLanguage, AppLanguage::class.java)
        } ?: Resources.getSystem().configuration.locale.language.bg("language").let {
            // Only these codes are recognised. For example, "nb" gives Norwegian, while "no" or
            // "de" falls through to English.
            when (it) {
                "en" -> AppLanguage.English
                "sv" -> AppLanguage.Swedish
                "fi" -> AppLanguage.Finnish
                "da" -> AppLanguage.Danish
                "nb" -> AppLanguage.Norwegian
                else -> AppLanguage.English
            }
        }
    }

    // The whole list is replaced on each call; no entries are merged.
    override fun cacheWatchers(list: List<Pair<Result<OpointApiError, Watcher>, WatcherFilter>>) = watchers(list)

    override fun loadWatchers() = watchers

    // Tag usage is counted per tag name in the counter preferences that removeUser clears.
    override fun saveCountOfTag(tagName: String) = appContext.saveCounter(tagName)

    override fun getCountOfTag(tagName: String) = appContext.prefCount(tagName)

    override fun countOfSearchHint() = appContext.prefCount("searchHint")

    // The searchHint counter read by countOfSearchHint is bumped here, so the caller can compare
    // the count to decide whether to show the hint.
    override fun hideSearchHint() {
        appContext.saveCounter("searchHint")
    }
}

/**
 * Connect and read each time out after 15 seconds. The write timeout keeps the OkHttp default.
 */
private val client = OkHttpClient().newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()


/**
 * Turns raw response bodies into Either, so parse problems come back as values rather than
 * exceptions.
 */
private val fromJson: FromJson = object : FromJson {
    override fun <T> invoke(json: String, type: Class<T>): Either<NotParsed, T> {
        return try {
            // The check is a plain substring match on the whole body. Any body containing "Error":
            // or "errors": anywhere becomes NotParsed, even when Gson could have parsed it.
            if (json.contains("\"Error\":") || json.contains("\"errors\":")) {
                // The server may report errors inside the JSON body with code 200, so check manually
                failure(NotParsed(json, "Server send me 200 but it is NOT true"))
            } else {
                success(gson.fromJson(json, type))
            }
        } catch(e: Exception) {
            // Any exception thrown by Gson, for example on malformed JSON, becomes a NotParsed
            // that keeps the raw body. A missing message is replaced by an empty string.
            failure(NotParsed(json, e.message ?: ""))
        }
    }

}


/**
 * Every request from this config goes to the production server, using the client and parser above.
 */
val apiConfig = ApiConfig(Server.production, client, fromJson)

/**
 * The interpreter shares this store with the rest of the app and uses the Android main thread as
 * its scheduler.
 */
val interpreter = TaskInterpreter(apiConfig, store, AndroidSchedulers.mainThread())
