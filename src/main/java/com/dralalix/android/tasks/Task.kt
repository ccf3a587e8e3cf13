/*
 * Declares the requests the app can issue, one type per operation, each fixing through R the type
 * its result must have. Most results are Result<OpointApiError, T>, with T being the data fetched,
 * such as articles, charts, profiles or filter options. Tasks that take no input are objects; the
 * rest are data classes that carry their input.
 */
package com.dralalix.android.tasks

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.Article
import com.dralalix.android.model.Articles
import com.dralalix.android.model.ChartsData
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.model.SaveProfile
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.model.UserCredentials
import com.dralalix.android.model.Watcher
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.functional.Result

import java.util.UUID

import opoint.screens.ArticleTagModel
import opoint.screens.Sort

/**
 * R names the value a task yields, so code that handles a Task<R> is held to returning that type.
 */
interface Task<R> {
    data class Login(val credentials: UserCredentials) : Task<Result<OpointApiError, Unit>>

    /**
     * Having no parameters, each of these objects is one shared instance, so every request for it
     * is equal to every other.
     */
    object GetSearchProfiles : Task<Result<OpointApiError, List<Filter.SearchProfile>>>
    object GetSearchTags : Task<Result<OpointApiError, List<Filter.SearchTag>>>
    object GetAccessControl : Task<Result<OpointApiError, AccessSettings>>

    /**
     * Each filter task takes the current container plus the active SearchFilter and yields a
     * container of the same type.
     */
    data class GetChannels(
        val channels: FiltersContainer.Channels,
        val filters: SearchFilter
    ) : Task<Result<OpointApiError, FiltersContainer.Channels>>

    data class GetCountries(
        val countries: FiltersContainer.Countries,
        val filters: SearchFilter
    ) : Task<Result<OpointApiError, FiltersContainer.Countries>>

    data class GetLanguages(
        val languages: FiltersContainer.Languages,
        val filters: SearchFilter
    ) : Task<Result<OpointApiError, FiltersContainer.Languages>>

    data class GetSources(
        val sources: FiltersContainer.Sources,
        val filters: SearchFilter
    ) : Task<Result<OpointApiError, FiltersContainer.Sources>>

    data class GetArticles(val query: SearchQuery) : Task<Result<OpointApiError, Articles>>
    data class GetCharts(val query: SearchQuery) : Task<Result<OpointApiError, ChartsData>>

    data class NewProfile(val title: String, val query: SearchQuery) : Task<Result<OpointApiError, SaveProfile>>
    /**
     * With Result<*, *>, neither the error type nor the value type is fixed, so callers can only
     * tell success from failure.
     */
    data class DeleteProfile(val profileId: Long) : Task<Result<*, *>>

    /**
     * Because sortUUID defaults to a fresh random UUID, two SortArticles built with the same tagId
     * and articles are still unequal under data-class equality, unless the same UUID is passed to
     * both.
     */
    data class SortArticles(
        val tagId: Long,
        val articles: List<Article>,
        val sortUUID: UUID = UUID.randomUUID(),
    ) : Task<Result<*,*>>

    data class SortTag(val sort: Sort) : Task<Result<*, *>>

    data class GetWatcher(val watchIds: List<Long>) : Task<Result<OpointApiError, List<Watcher>>>

    data class TagArticle(
        val articleTagModel: ArticleTagModel,
        val tagWeight: Int,
        val tagId: Long,
    ) : Task<Result<*, *>>

    /**
     * UntagArticle has the same fields as TagArticle, so only the class tells the two requests
     * apart.
     */
    data class UntagArticle(
        val articleTagModel: ArticleTagModel,
        val tagWeight: Int,
        val tagId: Long,
    ): Task<Result<*, *>>

    data class DeleteArticles(val articles: List<Article>) : Task<Result<*, *>>
}
