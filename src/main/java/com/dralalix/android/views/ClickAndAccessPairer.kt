/*
 * Pairs an articles click model with an access result. It serves as an RxJava Func2 combiner whose
 * output type matches what ArticlesResultHandler takes.
 */
package com.dralalix.android.views

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import opoint.screens.ArticlesClickModel
import rx.functions.Func2

internal object ClickAndAccessPairer
	: Func2<ArticlesClickModel, Result<OpointApiError, AccessSettings>, Pair<ArticlesClickModel, Result<OpointApiError, AccessSettings>>> {
	override fun call(model: ArticlesClickModel,
	                  result: Result<OpointApiError, AccessSettings>) =
			model to result
}
