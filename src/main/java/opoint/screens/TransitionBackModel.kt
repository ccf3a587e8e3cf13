/*
 * Immutable holder pairing a search query and a filter with an integer position.
 */
package opoint.screens

import com.dralalix.android.model.Filter
import com.dralalix.android.model.SearchQuery

class TransitionBackModel(val searchQuery: SearchQuery, val filter: Filter, val position: Int)
