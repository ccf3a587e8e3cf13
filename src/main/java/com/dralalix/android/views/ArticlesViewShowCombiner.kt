/*
 * Pairs an articles-with-tags model with an access-settings result, so an Rx combining operator
 * can emit both together as one Pair.
 */
package com.dralalix.android.views

import com.dralalix.android.model.AccessSettings
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import opoint.screens.ArticlesWithTagModel
import rx.functions.Func2

internal object ArticlesViewShowCombiner : Func2<ArticlesWithTagModel, Result<OpointApiError, AccessSettings>, Pair<ArticlesWithTagModel, Result<OpointApiError, AccessSettings>>> {
	override fun call(model: ArticlesWithTagModel, result: Result<OpointApiError, AccessSettings>) = model to result
}
