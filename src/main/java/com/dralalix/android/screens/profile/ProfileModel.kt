/*
 * Output of profileModel: a stream of search-profile lists or API errors, wrapped in Result.
 */
package com.dralalix.android.screens.profile

import com.dralalix.android.model.Filter
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class ProfileModel(
        val profiles: Observable<Result<OpointApiError, List<Filter.SearchProfile>>>
)
