/*
 * Data for opening one article: its filter, its search query and its position.
 */
package opoint.screens

import com.dralalix.android.model.Filter
import com.dralalix.android.model.SearchQuery

@Suppress("CovariantEquals")
class ArticlesTransitionModel(val filter: Filter, val query: SearchQuery, val position: Int)
