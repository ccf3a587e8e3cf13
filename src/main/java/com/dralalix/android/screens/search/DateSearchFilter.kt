/*
 * Holds the from and to date-time bounds of a search.
 */
package com.dralalix.android.screens.search

import com.dralalix.android.model.DateTimeValue

class DateSearchFilter(
        val from: DateTimeValue,
        val to: DateTimeValue
)
