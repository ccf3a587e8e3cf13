/*
 * Declares the storage contract the screens rely on. It has plain getters and setters for the
 * user, the access token, the app language, display toggles and tag counters. It also has cache
 * and load pairs that hand earlier API results back as rx Observables. Cached values keep their
 * Result wrapper, so a stored OpointApiError is replayed just like stored data, and several
 * entries carry a String alongside the result.
 */
package opoint

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.AccessToken
import com.dralalix.android.model.AppLanguage
import com.dralalix.android.model.Articles
import com.dralalix.android.model.ChartsDataWithKey
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.model.User
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.functional.Result
import rx.Observable

@Suppress("CovariantEquals")
interface Store {

    fun countOfSearchHint(): Int

    /**
     * saveUser and loadUser both use a nullable User, so callers must handle null on read;
     * removeUser is a separate call for clearing.
     */
    fun saveUser(user: User?)

    fun loadUser(): User?

    fun removeUser()

    /**
     * Receives only the tag name and no number, so keeping the count is left to the
     * implementation; getCountOfTag reads it back under the same name.
     */
    fun saveCountOfTag(tagName: String)

    fun getCountOfTag(tagName: String): Int

    fun profiles(): Observable<Result<OpointApiError, List<Filter.SearchProfile>>>

    /**
     * Stores the whole Result, so profiles may emit a cached error as well as a list.
     */
    fun cacheProfiles(items: Result<OpointApiError, List<Filter.SearchProfile>>)

    fun dateHint(): Observable<Boolean>

    fun saveDateHint(visibility: Boolean)

    fun hideSearchHint()

    fun loadWatchers(): Observable<List<Pair<Result<OpointApiError, Watcher>, WatcherFilter>>>

    /**
     * Each watcher Result is paired with its WatcherFilter, so a failed watcher sits in the list
     * beside successful ones.
     */
    fun cacheWatchers(list: List<Pair<Result<OpointApiError, Watcher>, WatcherFilter>>)

    /**
     * Channels, sources, languages, countries and articles are all cached the same way: a Result
     * paired with a String, stored and reloaded together.
     */
    fun loadChannels(): Observable<Pair<Result<OpointApiError, FiltersContainer.Channels>, String>>

    fun cacheChannels(items: Pair<Result<OpointApiError, FiltersContainer.Channels>, String>)

    fun loadSources(): Observable<Pair<Result<OpointApiError, FiltersContainer.Sources>, String>>

    fun cacheSources(items: Pair<Result<OpointApiError, FiltersContainer.Sources>, String>)

    fun loadLanguages(): Observable<Pair<Result<OpointApiError, FiltersContainer.Languages>, String>>

    fun cacheLanguages(items: Pair<Result<OpointApiError, FiltersContainer.Languages>, String>)

    fun loadCountries(): Observable<Pair<Result<OpointApiError, FiltersContainer.Countries>, String>>

    fun cacheCountries(items: Pair<Result<OpointApiError, FiltersContainer.Countries>, String>)

    fun tags(): Observable<Result<OpointApiError, List<Filter.SearchTag>>>

    fun cacheTags(items: Result<OpointApiError, List<Filter.SearchTag>>)

    fun loadArticles(): Observable<Pair<Result<OpointApiError, Articles>, String>>

    fun cacheArticles(items: Pair<Result<OpointApiError, Articles>, String>)

    fun appLanguage(language: AppLanguage)

    /**
     * Returns synchronously and non-null, unlike the Observable-based cache readers.
     */
    fun loadAppLanguage(): AppLanguage

    fun cacheAccessSettings(items: Result<OpointApiError, AccessSettings>)

    fun accessSettings(): Observable<Result<OpointApiError, AccessSettings>>

    fun loadUseImages(): Boolean

    fun loadUseTextFormat(): Boolean

    fun loadUseRankArticles(): Boolean

    fun loadShowMatchContext(): Boolean

    fun loadDifferentImageSizes(): Boolean

    fun useImages(use: Boolean)

    fun useTextFormat(use: Boolean)

    fun useRankArticles(use: Boolean)

    fun useShowMatchContext(use: Boolean)

    fun useDifferentImageSizes(use: Boolean)

    fun loadChartsWithKey(): Observable<ChartsDataWithKey>

    fun cacheChartsWithKey(items: ChartsDataWithKey)

    fun loginResponse(): Observable<Result<OpointApiError, Unit>>

    fun cacheLoginResponse(response: Result<OpointApiError, Unit>)

    fun saveAccessToken(token: AccessToken?)

    fun loadAccessToken(): AccessToken?

    fun loadServerTimeScrew(): Long

    /**
     * The parameter is a server time in seconds; loadServerTimeScrew reads back a Long.
     */
    fun saveServerTimeScrew(serverTimeSeconds: Long)

    fun loadSecretToken(): AccessToken?

}
