/*
 * Holds every search criterion as one immutable value that is copied and passed between screens.
 * Most criteria are split into excluded and included lists, and isEmpty checks all of them
 * together.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.DateTimeValue

data class SearchFilter(
    val terms: List<String>,
    val tag: TagSearchFilter,
    val profile: ProfileSearchFilter,
    val country: CountrySearchFilter,
    val channel: ChannelSearchFilter,
    val language: LanguageSearchFilter,
    val source: SourceSearchFilter,
    val date: DateSearchFilter
) {
    /**
     * True only if every list is empty and both dates are NotSelected, so a filter with just a
     * from date counts as non-empty.
     */
    fun isEmpty() =
        terms.isEmpty()
                && tag.tags.isEmpty()
                && profile.excluded.isEmpty() && profile.included.isEmpty()
                && country.excluded.isEmpty() && country.included.isEmpty()
                && channel.excluded.isEmpty() && channel.included.isEmpty()
                && language.excluded.isEmpty() && language.included.isEmpty()
                && source.excluded.isEmpty() && source.included.isEmpty()
                && date.from is DateTimeValue.NotSelected
                && date.to is DateTimeValue.NotSelected
}
