/*
 * Pairs a title string with a search query.
 */
package opoint.screens

import com.dralalix.android.model.SearchQuery

class ChartsWithTitle(val title: String, val query: SearchQuery)
