/*
 * Holds the merged stream of source fetch results, each either an API error or Sources.
 */
package opoint.screens

import com.dralalix.android.model.FiltersContainer.Sources
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import rx.Observable

class SourceModel(val sources: Observable<Result<OpointApiError, Sources>>)
