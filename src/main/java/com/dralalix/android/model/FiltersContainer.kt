/*
 * Groups a list of filters of a single kind with its search term and offset, behind a shared
 * interface so callers can read the items and the offset without knowing the kind.
 */
package com.dralalix.android.model

interface FiltersContainer {
    val allItems: List<Filter>
    val offsetValue: String

    /**
     * allItems and offsetValue are constructor parameters, so a caller may pass values that differ
     * from languages and offset, and both count in equals and copy.
     */
    data class Languages(
        val languages: List<Filter.Language>,
        val searchTerm: String,
        val offset: String,
        override val allItems: List<Filter> = languages,
        override val offsetValue: String = offset,
    ) : FiltersContainer

    data class Channels(
        val channels: List<Filter.Channel>,
        val searchTerm: String,
        val offset: String,
        override val allItems: List<Filter> = channels,
        override val offsetValue: String = offset,
    ) : FiltersContainer

    data class Sources(
        val sources: List<Filter.Source>,
        val searchTerm: String,
        val offset: String,
        override val allItems: List<Filter> = sources,
        override val offsetValue: String = offset,
    ) : FiltersContainer

    data class Countries(
        val countries: List<Filter.Country>,
        val searchTerm: String,
        val offset: String,
        override val allItems: List<Filter> = countries,
        override val offsetValue: String = offset,
    ) : FiltersContainer

    /**
     * Same pattern for profiles; copy(profiles = x) alone keeps the old list in allItems, because
     * defaults apply only at construction.
     */
    data class Profiles(
        val profiles: List<Filter.SearchProfile>,
        val searchTerm: String,
        val offset: String,
        override val allItems: List<Filter> = profiles,
        override val offsetValue: String = offset,
    ) : FiltersContainer
}
