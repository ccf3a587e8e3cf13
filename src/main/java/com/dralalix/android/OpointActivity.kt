/*
 * Drives every screen of the app through a backstack held by BackstackActivity. initialState picks
 * the first screen, and transition reads the screen on top of the current stack and hands it to
 * the matching from* function, which returns the next stack as a Single. Each *Events helper
 * builds that screen's view through replaceRootWith and passes the view to its model via show
 * before the view goes to the from* function. The store, interpreter and gson values from config
 * are shared by all screens. replaceRootWith must run before show, because it inflates the view
 * that show fills.
 */
package com.dralalix.android

import android.content.Context
import android.view.View

import com.google.gson.Gson
import com.dralalix.android.config.gson
import com.dralalix.android.config.interpreter
import com.dralalix.android.config.store
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.channel.ChannelEvents
import com.dralalix.android.screens.channel.channelModel
import com.dralalix.android.screens.channel.defaultChannels
import com.dralalix.android.screens.channel.fromChannel
import com.dralalix.android.screens.countryFilter.CountryEvents
import com.dralalix.android.screens.countryFilter.countryModel
import com.dralalix.android.screens.countryFilter.defaultCountries
import com.dralalix.android.screens.countryFilter.fromCountry
import com.dralalix.android.screens.home.HomeEvents
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.android.screens.home.fromHome
import com.dralalix.android.screens.home.homeModel
import com.dralalix.android.screens.language.LanguageEvents
import com.dralalix.android.screens.language.defaultLanguages
import com.dralalix.android.screens.language.fromLanguage
import com.dralalix.android.screens.language.languageModel
import com.dralalix.android.screens.login.LoginEvents
import com.dralalix.android.screens.login.fromLogin
import com.dralalix.android.screens.login.loginModel
import com.dralalix.android.screens.profile.ProfileEvents
import com.dralalix.android.screens.profile.fromProfile
import com.dralalix.android.screens.profile.profileModel
import com.dralalix.android.screens.search.SearchEvents
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.fromSearch
import com.dralalix.android.screens.search.searchModel
import com.dralalix.android.views.ArticleViewPager
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.ChannelFilterView
import com.dralalix.android.views.ChartsView
import com.dralalix.android.views.CountryFilterView
import com.dralalix.android.views.DateFilterView
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.LanguageFilterView
import com.dralalix.android.views.LoginView
import com.dralalix.android.views.ProfileFilterView
import com.dralalix.android.views.SearchView
import com.dralalix.android.views.SettingsView
import com.dralalix.android.views.SourceFilterView
import com.dralalix.backstack.BackstackActivity
import com.dralalix.utils.Navigation

import common.extensions.changeLanguage

import opoint.screens.ArticlePagerEvents
import opoint.screens.ArticlesEvents
import opoint.screens.ArticlesTransitionModel
import opoint.screens.ChartsEvents
import opoint.screens.DateEvents
import opoint.screens.SettingsEvents
import opoint.screens.SourceEvents
import opoint.screens.articlePagerModel
import opoint.screens.articlesModel
import opoint.screens.chartsModel
import opoint.screens.dateModel
import opoint.screens.defaultSources
import opoint.screens.fromArticlePager
import opoint.screens.fromArticles
import opoint.screens.fromCharts
import opoint.screens.fromDate
import opoint.screens.fromSettings
import opoint.screens.fromSource
import opoint.screens.settingsModel
import opoint.screens.sourceModel

import rx.Single

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class OpointActivity : BackstackActivity() {

  /**
   * Returns the shared config instance, so the base activity and all screens use one Gson setup.
   */
  override fun gson(): Gson = gson

  /**
   * If found a token display home screen,
   * otherwise display login screen
   */
  override fun initialState(): Backstack =
      if (store.loadAccessToken() != null)
        /**
         * The stack has one item: a Home screen with an empty watcher list and initialize set to
         * true, ended by Backstack.End.
         */
        Backstack.Item(Screen.Home(emptyList(), true), Backstack.End)
      else Backstack.Item(Screen.Login, Backstack.End)

  /**
   * Only the top Backstack.Item is read. Its screen's fields become the arguments of the matching
   * *Events helper. For example, Screen.Articles passes query, filter, position and refreshOnInit
   * to articlesEvents. An empty stack, or any screen type not listed, throws instead of returning
   * a Single.
   */
  override fun transition(current: Backstack): Single<Backstack> =
      when (current) {
        is Backstack.End -> throw IllegalStateException("Empty backstack")
        is Backstack.Item -> when (current.screen) {
          is Screen.Login ->
            fromLogin(current, loginEvents())

          is Screen.Home ->
            fromHome(current, homeEvents(current.screen.watchers, current.screen.initialize))

          is Screen.Search ->
            fromSearch(current, searchEvents(current.screen.filter, current.screen.fromArticlesScreen))

          is Screen.ProfileFilter ->
            fromProfile(current, profileEvents(current.screen.filter, current.screen.filterType))

          is Screen.CountryFilter ->
            fromCountry(current, countryEvents(current.screen.filter, current.screen.filterType))

          is Screen.ChannelFilter ->
            fromChannel(current, channelEvents(current.screen.filter, current.screen.filterType))

          is Screen.LanguageFilter ->
            fromLanguage(current, languageEvents(current.screen.filter, current.screen.filterType))

          is Screen.DateFilter ->
            fromDate(current, dateEvents(current.screen.filter))

          is Screen.SourceFilter ->
            fromSource(current, sourceEvents(current.screen.filter, current.screen.filterType))

          is Screen.Articles ->
            fromArticles(current, articlesEvents(current.screen.query,
                current.screen.filter, current.screen.position, current.screen.refreshOnInit))

          is Screen.ArticlePager ->
            fromArticlePager(current, articlePagerEvents(current.screen.transitionModel))

          is Screen.Settings ->
            fromSettings(current, settingsEvents(), store)

          is Screen.Charts ->
            fromCharts(current, chartsEvents(current.screen.query, current.screen.title))

          else -> throw RuntimeException()
        }
      }

  /**
   * Login and Home use Navigation.NONE, so their toolbar gets no up button. Every other screen in
   * this class uses Navigation.UP.
   */
  private fun loginEvents(): LoginView {
    return replaceRootWith<LoginView>(R.layout.login_view, Navigation.NONE)
        .apply {
          // Inside apply, this is the new LoginView, so the model receives the view it drives.
          show(loginModel(store, interpreter, this))
        }
  }

  private fun homeEvents(watchers: List<WatcherFilter>, initialize: Boolean): HomeView {
    return replaceRootWith<HomeView>(R.layout.activity_main, Navigation.NONE)
        .apply {
          show(homeModel(store, initialize, interpreter, this, watchers))
        }
  }

  /**
   * The screen's fromArticlesScreen flag chooses between two layouts. Both are inflated as
   * SearchView, so each layout's root must be that type.
   */
  private fun searchEvents(filter: SearchFilter, fromArticlesScreen: Boolean): SearchView {
    return replaceRootWith<SearchView>(
        if (fromArticlesScreen) R.layout.search_layout_from_articles else R.layout.search_layout,
        Navigation.UP)
        .apply {
          show(searchModel(store, filter, this))
        }
  }

  private fun settingsEvents(): SettingsView {
    return replaceRootWith<SettingsView>(R.layout.settings_layout, Navigation.UP)
        .apply {
          show(settingsModel(store, interpreter, this))
        }
  }

  /**
   * fromHomeScreen receives the screen's refreshOnInit value from transition and is passed on to
   * articlesModel.
   */
  private fun articlesEvents(query: SearchQuery, filter: Filter, position: Int,
                             fromHomeScreen: Boolean): ArticlesView {
    return replaceRootWith<ArticlesView>(R.layout.articles_view, Navigation.UP)
        .apply {
          // The image and rank-articles preferences are read from store every time this screen is
          // built, so changes made in Settings apply the next time the Articles screen appears.
          show(articlesModel(query, store, interpreter, this, fromHomeScreen),
              filter, position, store.loadUseImages(), store.loadUseRankArticles())
        }
  }

  private fun chartsEvents(query: SearchQuery, title: String): ChartsView {
    return replaceRootWith<ChartsView>(R.layout.charts_layout, Navigation.UP)
        .apply {
          show(chartsModel(query, store, interpreter, this), title)
        }
  }

  private fun articlePagerEvents(articlesTransitionModel: ArticlesTransitionModel):
      ArticleViewPager {
    return replaceRootWith<ArticleViewPager>(R.layout.article_view_pager, Navigation.UP)
        .apply {
          // The pager model gets the position and query taken from the transition model, and the
          // whole transition model is also passed to show.
          show(articlePagerModel(articlesTransitionModel.position, articlesTransitionModel.query,
              store, interpreter, this), articlesTransitionModel,
              store.loadUseRankArticles())
        }
  }

  private fun dateEvents(filter: SearchFilter): DateFilterView {
    return replaceRootWith<DateFilterView>(R.layout.filter_date_view, Navigation.UP)
        .apply {
          // Unlike the other filter screens, the date view takes the filter first and the model
          // second, and it gets no FilterType or interpreter.
          show(filter, dateModel(store, this))
        }
  }

  private fun profileEvents(filter: SearchFilter, type: FilterType): ProfileFilterView {
    return replaceRootWith<ProfileFilterView>(R.layout.filter_profile_view, Navigation.UP)
        .apply {
          // The filter and its type are passed as a Pair, so the view knows which filter it is
          // editing. The channel, country, source and language screens below do the same.
          show(profileModel(store, interpreter, this), Pair(filter, type))
        }
  }

  private fun channelEvents(filter: SearchFilter, type: FilterType): ChannelFilterView {
    return replaceRootWith<ChannelFilterView>(R.layout.filter_channel_view, Navigation.UP)
        .apply {
          // Channel, country, source and language models start from their default lists and also
          // receive the current filter.
          show(channelModel(defaultChannels, filter, store, interpreter, this),
              Pair(filter, type))
        }
  }

  private fun countryEvents(filter: SearchFilter, type: FilterType): CountryFilterView {
    return replaceRootWith<CountryFilterView>(R.layout.filter_country_view, Navigation.UP)
        .apply {
          show(countryModel(defaultCountries, filter, store, interpreter, this),
              Pair(filter, type))
        }
  }

  private fun sourceEvents(filter: SearchFilter, type: FilterType): SourceFilterView {
    return replaceRootWith<SourceFilterView>(R.layout.filter_source_view, Navigation.UP)
        .apply {
          show(sourceModel(defaultSources, filter, store, interpreter, this),
              Pair(filter, type))
        }
  }

  private fun languageEvents(filter: SearchFilter, type: FilterType): LanguageFilterView {
    return replaceRootWith<LanguageFilterView>(R.layout.filter_language_view, Navigation.UP)
        .apply {
          show(languageModel(defaultLanguages, filter, store, interpreter, this),
              Pair(filter, type))
        }
  }

  override fun attachBaseContext(newBase: Context) {
    // Wraps the base context with Calligraphy before the activity uses it, so views inflated later
    // go through that wrapper.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
  }

  /**
   * Replaces the visible screen with a freshly inflated layout and returns its root view as T.
   * Because T is reified, the cast below is checked at runtime. A layout whose root is not a T
   * throws ClassCastException here.
   */
  private inline fun <reified T : View> replaceRootWith(layout: Int, navigation: Navigation): T {
    // The content view is reset on every transition, before rootView is cleared and filled.
    setContentView(R.layout.activity_main)

    val base = baseContext
    // The stored app language is applied to the base context before inflation, so the new layout
    // is built after the language change.
    base.changeLanguage(store.loadAppLanguage())

    // Removing the old children leaves the new screen as the only child of rootView.
    rootView.removeAllViews()
    // Inflating with rootView as parent but attachToRoot false applies the parent's layout params
    // without attaching the view. It is attached once, by addView, just below.
    return (layoutInflater
        .inflate(layout, rootView, false) as T)
        .also { view ->
          rootView.addView(view)
          // The toolbar is set up only when the inflated layout contains R.id.toolBar. The
          // navigation value is ignored for layouts without one.
          if (view.findViewById<View>(R.id.toolBar) != null) setupToolbar(navigation)
        }
  }
}
