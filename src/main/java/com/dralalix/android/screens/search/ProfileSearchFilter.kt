/*
 * Holds included and excluded search-profile lists for a search filter.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class ProfileSearchFilter(
        val excluded: List<Filter.SearchProfile>,
        val included: List<Filter.SearchProfile>
)
