/*
 * Holds included and excluded channel lists for a search filter.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.Filter

class ChannelSearchFilter(
    val excluded: List<Filter.Channel>,
    val included: List<Filter.Channel>
)
