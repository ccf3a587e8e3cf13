/*
 * Describes the app's navigation destinations as implementations of Screen, each carrying the
 * arguments its screen needs to open. Screens that take arguments are data classes, so
 * destinations with equal arguments compare equal, while argument-free ones are single objects.
 */
package com.dralalix.android.screens

import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.android.screens.search.SearchFilter
import opoint.screens.ArticlesTransitionModel

interface Screen {
  data class Home(
    val watchers: List<WatcherFilter>,
    val initialize: Boolean
  ) : Screen

  /**
   * Equality covers all four fields, so the same filter and query at a different position count as
   * a different destination.
   */
  data class Articles(
    val filter: Filter,
    val query: SearchQuery,
    val position: Int,
    val refreshOnInit: Boolean
  ) : Screen

  data class Charts(
    val query: SearchQuery,
    val title: String
  ) : Screen

  data class ArticlePager(val transitionModel: ArticlesTransitionModel) : Screen

  /**
   * Holds no state, so every reference is the same instance.
   */
  object Settings : Screen

  object Login : Screen

  // search screen
  data class Search(val filter: SearchFilter, val fromArticlesScreen: Boolean) : Screen

  // filter screens
  data class ProfileFilter(val filter: SearchFilter, val filterType: FilterType) : Screen
  data class CountryFilter(val filter: SearchFilter, val filterType: FilterType) : Screen
  data class ChannelFilter(val filter: SearchFilter, val filterType: FilterType) : Screen
  data class LanguageFilter(val filter: SearchFilter, val filterType: FilterType) : Screen
  data class SourceFilter(val filter: SearchFilter, val filterType: FilterType) : Screen
  /**
   * Unlike the other filter screens, this one takes only the search filter and no FilterType.
   */
  data class DateFilter(val filter: SearchFilter) : Screen
}
