/*
 * Wraps the stream of chart load results, typed over OpointApiError and ChartsData.
 */
package opoint.screens

import com.dralalix.android.model.ChartsData
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class ChartsModel(val chartsData: Observable<Result<OpointApiError, ChartsData>>)
