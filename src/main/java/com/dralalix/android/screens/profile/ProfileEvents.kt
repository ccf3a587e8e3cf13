/*
 * Streams of profile-screen inputs: refresh requests, filter terms, and requests to open search.
 */
package com.dralalix.android.screens.profile

import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface ProfileEvents {
    val refresh: Observable<Unit>
    val loadWithTerm: Observable<String>
    val goToSearch: Observable<SearchFilter>
}
