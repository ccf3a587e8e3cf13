/*
 * Tags a Result over OpointApiError and ChartsData with a string key.
 */
package com.dralalix.android.model

import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result

data class ChartsDataWithKey(
        val chartsResult: Result<OpointApiError, ChartsData>,
        val key: String
)
