/*
 * Declares the user actions that drive the country filter screen: refresh, paging, term search,
 * and returning to search.
 */
package com.dralalix.android.screens.countryFilter

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface CountryEvents {
  val refresh: Observable<Unit>
  val loadMoreWithOffset: Observable<FiltersContainer.Countries>
  val loadWithTerm: Observable<FiltersContainer.Countries>
  val goToSearch: Observable<SearchFilter>
}
