/*
 * Declares the user actions that drive the channel filter screen: refresh, paging, term search,
 * and returning to search.
 */
package com.dralalix.android.screens.channel

import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface ChannelEvents {
  val refresh: Observable<Unit>
  val loadMoreWithOffset: Observable<FiltersContainer.Channels>
  val loadWithTerm: Observable<FiltersContainer.Channels>
  val goToSearch: Observable<SearchFilter>
}
