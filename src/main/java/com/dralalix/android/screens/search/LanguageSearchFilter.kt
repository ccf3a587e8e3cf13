/*
 * Holds included and excluded language lists for a search filter.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class LanguageSearchFilter(
    val excluded: List<Filter.Language>,
    val included: List<Filter.Language>
)
