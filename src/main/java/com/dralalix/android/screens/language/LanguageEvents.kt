/*
 * Streams of user actions on the language screen, which languageModel and fromLanguage turn into
 * language loads and navigation back to search.
 */
package com.dralalix.android.screens.language

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface LanguageEvents {
    val refresh: Observable<Unit>

    val loadWithTerm: Observable<FiltersContainer.Languages>

    val loadMoreWithOffset: Observable<FiltersContainer.Languages>

    val goToSearch: Observable<SearchFilter>
}
