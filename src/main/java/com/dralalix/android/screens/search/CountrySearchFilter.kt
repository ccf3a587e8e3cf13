/*
 * Holds included and excluded country lists for a search filter.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class CountrySearchFilter(
        val excluded: List<Filter.Country>,
        val included: List<Filter.Country>
)
