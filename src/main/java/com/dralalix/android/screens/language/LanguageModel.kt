/*
 * Holds the merged stream of language results, each either an API error or a languages container.
 */
package com.dralalix.android.screens.language

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class LanguageModel(val languages: Observable<Result<OpointApiError, FiltersContainer.Languages>>)
