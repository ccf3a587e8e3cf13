/*
 * Date screen inputs: hint events and the search filter to apply.
 */
package opoint.screens

import com.dralalix.android.screens.search.SearchFilter
import rx.Observable

interface DateEvents {

    val dateHint: Observable<Unit>

    val goToSearch: Observable<SearchFilter>

}
