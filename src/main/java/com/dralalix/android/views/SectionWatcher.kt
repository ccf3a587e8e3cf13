/*
 * Immutable value pairing a WatcherFilter with a count.
 */
package com.dralalix.android.views

import com.dralalix.android.screens.home.WatcherFilter

data class SectionWatcher(
    val watchFilter: WatcherFilter,
    val count: Long
)
