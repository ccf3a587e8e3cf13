/*
 * Source screen inputs: applying a search filter, loading sources by term or next offset, and
 * refreshing.
 */
package opoint.screens

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface SourceEvents {

    val goToSearch: Observable<SearchFilter>

    val loadWithTerm: Observable<FiltersContainer.Sources>

    val loadMoreWithOffset: Observable<FiltersContainer.Sources>

    val refresh: Observable<Unit>

}
