/*
 * Shows a list of articles driven by Rx streams: ArticlesView hands user actions out through the
 * PublishSubjects it exposes as ArticlesEvents, and show() binds the ArticlesModel streams that
 * fill the list, the toolbar, the error layout and the new-article banner. ArticleAdapter holds
 * the current articles and user tags, asks for the next page when the last article row is drawn,
 * and adds a spinner row while that page loads. ArticleHolder fills one row, colours its tags and
 * falls back through image URLs. Toolbar menus depend on a (save, charts) permission pair that
 * starts as UNKNOWN and is replaced once access control arrives. The listeners set in
 * onFinishInflate read articleAdapter, filter and searchQuery, so show() must run before the user
 * touches the list.
 */
package com.dralalix.android.views

import android.content.Context
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Html
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.gms.analytics.HitBuilders
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager
import com.nhaarman.listviewanimations.util.Swappable
import com.dralalix.android.R
import com.dralalix.android.config.appContext
import com.dralalix.android.config.tracker
import com.dralalix.android.model.AccessPermission
import com.dralalix.android.model.Article
import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter
import com.dralalix.android.model.emptyArticles
import com.dralalix.android.model.SearchQuery
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.opointapi.log
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.afterMeasure
import com.dralalix.extensions.view.inflate
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.snackbar
import com.dralalix.extensions.view.string
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result.Failure
import com.dralalix.functional.Result.Loading
import com.dralalix.functional.Result.Success
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.bind
import com.dralalix.ui.rx.clickEvent
import com.dralalix.ui.rx.RxLayout
import com.dralalix.utils.Actions
import com.dralalix.utils.ToolbarDelegate
import com.dralalix.utils.bg
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import common.extensions.dialog
import common.extensions.elapsedTime
import common.extensions.resourceColor

import opoint.screens.ArticlesEvents
import opoint.screens.ArticlesModel
import opoint.screens.ArticlesTagModel
import opoint.screens.ArticlesTransitionModel
import opoint.screens.ArticlesWithTagID
import opoint.screens.ChartsWithTitle
import opoint.screens.Sort
import opoint.screens.SortOrder

import rx.Observable
import rx.subjects.PublishSubject

class ArticlesView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), ArticlesEvents {
    /**
     * Set by a try-again click or a pull-to-refresh; the next successful article result that is
     * not part of tagging scrolls the list to the top and clears it.
     */
    var refreshing: Boolean = false
    /**
     * Cleared after every successful article result; while it is true, that result neither scrolls
     * to the top nor restores a position.
     */
    var tagging: Boolean = false
    /**
     * When an article result fails while this is true, a snackbar is shown instead of the error
     * layout and the flag is cleared.
     */
    var deleting: Boolean = false
    /**
     * Set by show() when a position above 0 is given; the next successful, non-tagging result
     * selects that position once and clears it.
     */
    var fromDetail: Boolean = false

    internal lateinit var articleAdapter: ArticleAdapter
    var rankArticleWithTags: Boolean = false

    lateinit var filter: Filter
    lateinit var searchQuery: SearchQuery

    lateinit var title: String
    /**
     * Taken from each successful article result and from watcher results with a count above 0,
     * then passed in the WatcherFilter sent on back.
     */
    var watchId: Long = 0
    var listActionMode: ActionMode? = null

    override val sortArticles = PublishSubject.create<ArticlesWithTagID>()
    override val showCharts = PublishSubject.create<ChartsWithTitle>()
    override val goToSearch = PublishSubject.create<Filter.SearchProfile>()
    override val createNew = PublishSubject.create<String>()
    override val goHome = PublishSubject.create<Unit>()
    override val goBack = PublishSubject.create<WatcherFilter>()

    /**
     * Try-again clicks from the error layout; each one marks the view as refreshing, so the
     * reloaded list scrolls to the top.
     */
    val loadAgain = clickEvent(R.id.tryAgain).doOnNext {
        refreshing = true
    }
    val pullToRefresh = PublishSubject.create<Unit>()

    /**
     * Both sources hide the error layout before the refresh goes out, so a stale error is not left
     * on screen while loading.
     */
    override val refresh =
        Observable.merge(loadAgain, pullToRefresh).doOnNext {
            find(R.id.loadErrorLayout).hideLayout()
            refreshing = true
        }

    override val sort = PublishSubject.create<Sort>()
    override val tagArticles = PublishSubject.create<ArticlesTagModel>()
    override val loadMore = PublishSubject.create<Articles>()
    override val goToArticle = PublishSubject.create<ArticlesTransitionModel>()
    override val deleteArticles = PublishSubject.create<List<Article>>()
    override val startWatcher = PublishSubject.create<Long>()
    /**
     * Gates the new-articles banner: watcher results change nothing while it is false.
     */
    var isWatcherShowing = true

    /**
     * Built once and shown when a new profile name is entered; ArticlesViewShowHandler hides it
     * when the newProfile result arrives.
     */
    val loadingDialog = MaterialDialog.Builder(context)
            .title(R.string.creating)
            .content(context.getString(R.string.please_wait))
            .progress(true, 0)
            .build()

    /**
     * Each of these getters runs findViewById on every access instead of caching the view.
     */
    private val articleRetry: LinearLayout
        get() = findViewById(R.id.articleRetry) as LinearLayout
    private val articleRetryRipple: MaterialRippleLayout
        get() = findViewById(R.id.articleRetryRipple) as MaterialRippleLayout
    private val articlesRefreshLayout: SwipeRefreshLayout
        get() = findViewById(R.id.articlesRefreshLayout) as SwipeRefreshLayout
    private val articlesNewCount: FrameLayout
        get() = findViewById(R.id.articlesNewCount) as FrameLayout
    private val articlesNewCountText: TextView
        get() = findViewById(R.id.articlesNewCountText) as TextView
    private val articlesList: DynamicListView
        get() = findViewById(R.id.articlesList) as DynamicListView

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Retry asks again for the page after the adapter's last Articles model, the same value
        // the adapter passes when it loads more by itself.
        articleRetry.onClick { loadMore(articleAdapter.articlesModel) }

        // The banner is hidden before refreshing because the reload already brings in the articles
        // it announced.
        articlesRefreshLayout.setOnRefreshListener {
            articlesNewCount.visibility = View.GONE
            pullToRefresh()
        }

        articlesNewCount.onClick {
            articlesNewCount.visibility = View.GONE
            pullToRefresh()
        }

        // Only the row position travels with filter and searchQuery; searchQuery is lateinit and
        // is set by the articlesModel.searchQuery binding in show().
        articlesList.setOnItemClickListener { parent, view, position, id ->
            goToArticle(ArticlesTransitionModel(filter, searchQuery, position))
        }
        activity.registerForContextMenu(articlesList)

        // Rows can be dragged only by their dragHandler view, which the adapter shows only while
        // canDrag is true.
        articlesList.enableDragAndDrop()
        articlesList.setDraggableManager(TouchViewDraggableManager(R.id.dragHandler))

        // Only tag lists keep a custom order; the affected slice goes out for saving. Example: a
        // move from 2 to 5 sends the articles at indexes 2 through 5, four in all.
        articlesList.setOnItemMovedListener(object : OnItemMovedListener {
            override fun onItemMoved(originalPosition: Int, newPosition: Int) {
                if (filter is Filter.SearchTag) {
                    val id = (filter as Filter.SearchTag).id
                    val list = articleAdapter.articles.subList(Math.min(originalPosition, newPosition),
                            Math.max(originalPosition, newPosition) + 1)
                    sortArticles(ArticlesWithTagID(id, list))
                }
            }
        })

        articlesRefreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3)
    }

    /**
     * Picks the menu, title and back behaviour from the filter type: tag lists get sort actions,
     * profiles get search-with-profile, and other lists get either the new-profile toolbar or a
     * charts-only menu. The pair holds the save permission first and the charts permission second.
     * show() calls this first with both UNKNOWN, then again whenever a non-empty result arrives
     * with permissions.
     */
    private fun setupToolbar(filter: Filter, saveAndChartPerm: Pair<AccessPermission, AccessPermission>, context: Context) {
        val delegate = toolbar()
        if (filter is Filter.SearchTag) {
            // RESTRICTED still shows the charts item; setChartsToolbarPerm then makes it open a
            // no-permission dialog instead of the charts.
            val toolbarActions = Actions(if (showCharts(saveAndChartPerm.second)) R.menu.filter_menu else R.menu.filter_menu_restricted)
            toolbarActions.on(R.id.sortDateA) { sort(Sort.Date(SortOrder.asc, filter.id)) }
            toolbarActions.on(R.id.sortDateD) { sort(Sort.Date(SortOrder.desc, filter.id)) }
            toolbarActions.on(R.id.sortPriority) { sort(Sort.Priority(filter.id)) }
            // Custom sort only toggles the drag handles; while they are shown, the adapter stops
            // loading more pages on its own.
            toolbarActions.on(R.id.sortCustom) { articleAdapter.toggleDraggable() }

            setChartsToolbarPerm(toolbarActions, saveAndChartPerm.second, filter.name, context)

            delegate.setActions(toolbarActions)
            delegate.setTitle(filter.name)

            // The override fires once: it emits goBack and restores the default behaviour, so the
            // next back press acts normally.
            activity.overrideBackBehavior {
                goBack(WatcherFilter(filter, watchId))
                activity.setDefaultBackBehavior()
            }
            setupMultichoiceList()
        }
        else if (filter is Filter.SearchProfile) {
            setupMultichoiceList()
            delegate.setTitle(filter.name)
            val toolbarActions = Actions(if (showCharts(saveAndChartPerm.second)) R.menu.profile_menu else R.menu.profile_menu_restricted)
            toolbarActions.on(R.id.searchWithProfile) {
                if (filter is Filter.SearchProfile) {
                    activity.setDefaultBackBehavior()
                    goToSearch(filter)
                }
            }
            setChartsToolbarPerm(toolbarActions, saveAndChartPerm.second, filter.name, context)

            delegate.setActions(toolbarActions)

            activity.overrideBackBehavior {
                goBack(WatcherFilter(filter, watchId))
                activity.setDefaultBackBehavior()
            }
        }
        else {
            delegate.titleString.bg("title string")
            // The title shown for a fresh search is one of these three strings, and that is how a
            // new search is told apart from a named list.
            if(delegate.titleString == context.getString(R.string.new_filter) ||
                    delegate.titleString == context.getString(R.string.search) ||
                    delegate.titleString == context.getString(R.string.app_name)) {
                setupSearchToolbar(delegate, saveAndChartPerm, string(R.string.new_filter), context)

                delegate.setTitle(context.getString(R.string.new_filter))
            }
            else {
                delegate.setTitle(delegate.titleString)
                // Without a charts permission this branch keeps whatever actions the toolbar
                // already has.
                if(showCharts(saveAndChartPerm.second)) {
                    val chartsToolbarActions = Actions(R.menu.new_profile_menu)
                    setChartsToolbarPerm(chartsToolbarActions, saveAndChartPerm.second, delegate.titleString, context)
                    delegate.setActions(chartsToolbarActions)
                }

                activity.overrideBackBehavior {
                    goHome()
                    activity.setDefaultBackBehavior()
                }
            }
        }
    }

    /**
     * This overload takes an AccessPermission; calls with a ChartsWithTitle go to the showCharts
     * subject instead.
     */
    private fun showCharts(accessPermission: AccessPermission) =
            accessPermission == AccessPermission.RESTRICTED || accessPermission == AccessPermission.ENABLED



    /**
     * ENABLED makes the charts item emit the title with the current searchQuery; RESTRICTED makes
     * it open a dialog; any other value binds no handler and only logs.
     */
    private fun setChartsToolbarPerm(toolbarActions: Actions, accessPermission: AccessPermission, title: String, context: Context) {
        when {
            accessPermission == AccessPermission.ENABLED -> {
                toolbarActions.on(R.id.charts) {
                    activity.setDefaultBackBehavior()
                    showCharts(ChartsWithTitle(title, searchQuery))
                }
            }
            accessPermission == AccessPermission.RESTRICTED -> {
                toolbarActions.on(R.id.charts) {
                    context.dialog(string(R.string.no_permission_dialog_title), string(R.string.no_permission_dialog_message))
                }
            }
            else -> {
                "else".log("chartsPerm")
            }

        }
    }

    /**
     * Same pattern as the charts item, applied to the new-profile item.
     */
    private fun setSaveToolbarPerm(toolbarActions: Actions, accessPermission: AccessPermission, context: Context) {
        when {
            accessPermission == AccessPermission.ENABLED -> {
                // Ask for the name of the new profile, then create it
                toolbarActions.on(R.id.newProfile) {
                    MaterialDialog.Builder(context)
                            .title(R.string.new_filter)
                            .input(null, null) { _, input ->
                                loadingDialog.show()
                                createNew(input.toString())
                            }
                            .show()
                }
            }
            accessPermission == AccessPermission.RESTRICTED -> {
                toolbarActions.on(R.id.newProfile) {
                    context.dialog(string(R.string.no_permission_dialog_title), string(R.string.no_permission_dialog_message))
                }
            }
            else -> {
                "else".log("chartsPerm")
            }

        }
    }

    /**
     * Shows an empty toolbar unless at least one of the two permissions is ENABLED or RESTRICTED.
     */
    private fun setupSearchToolbar(delegate: ToolbarDelegate, saveAndChartPerm: Pair<AccessPermission, AccessPermission>, title: String, context: Context) {
        if (haveSomeAction(saveAndChartPerm)) {
            val searchToolbar = Actions(chooseMenu(saveAndChartPerm))
            setSaveToolbarPerm(searchToolbar, saveAndChartPerm.first, context)
            setChartsToolbarPerm(searchToolbar, saveAndChartPerm.second, title, context)
            delegate.setActions(searchToolbar)
        } else {
            toolbar().setActions(Actions.empty)
        }
    }

    private fun haveSomeAction(saveAndChartPerm: Pair<AccessPermission, AccessPermission>) =
            saveAndChartPerm.first == AccessPermission.ENABLED ||
                    saveAndChartPerm.first == AccessPermission.RESTRICTED ||
                    saveAndChartPerm.second == AccessPermission.ENABLED ||
                    saveAndChartPerm.second == AccessPermission.RESTRICTED

    /**
     * Picks the menu that leaves out the item with no permission. Example: (ENABLED, DISABLED)
     * gives add_menu_restricted_charts, (UNKNOWN, RESTRICTED) gives add_menu_restricted_save, and
     * (ENABLED, RESTRICTED) gives add_menu.
     */
    private fun chooseMenu(saveAndChartPerm: Pair<AccessPermission, AccessPermission>): Int {
        return if ((saveAndChartPerm.first == AccessPermission.ENABLED || saveAndChartPerm.first == AccessPermission.RESTRICTED) &&
                (saveAndChartPerm.second == AccessPermission.UNKNOWN || saveAndChartPerm.second == AccessPermission.DISABLED ||
                        saveAndChartPerm.second == AccessPermission.DISABLED_APP)) {
            "without charts".log("menu")
            R.menu.add_menu_restricted_charts
        }

        else if ((saveAndChartPerm.second == AccessPermission.ENABLED || saveAndChartPerm.second == AccessPermission.RESTRICTED) &&
                (saveAndChartPerm.first == AccessPermission.UNKNOWN || saveAndChartPerm.first == AccessPermission.DISABLED ||
                        saveAndChartPerm.first == AccessPermission.DISABLED_APP)) {
            "without save".log("menu")
            R.menu.add_menu_restricted_save
        }

        else {
            "full".log("menu")
            R.menu.add_menu
        }
    }

    /**
     * Builds a new adapter, stores the filter and flags, shows the default toolbar and binds every
     * model stream; position is the row to restore when returning from an article.
     */
    fun show(articlesModel: ArticlesModel, filter: Filter, position: Int, useImages: Boolean, rankArticleWithTags: Boolean) {
        tracker.setScreenName("Articles List View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        // The adapter asks for more on its own, but a request goes out only when the model has a
        // non-blank nextPage.
        articleAdapter = ArticleAdapter(useImages, { if(!it.nextPage.isBlank()) loadMore(it) })
        articleAdapter.hasStableIds()
        articlesList.adapter = articleAdapter

        if (position > 0) {
            fromDetail = true
        }

        this.rankArticleWithTags = rankArticleWithTags
        this.filter = filter

        // With both permissions UNKNOWN a tag list gets its restricted menu and a new search gets
        // an empty toolbar until access control answers.
        setupToolbar(filter, AccessPermission.UNKNOWN to AccessPermission.UNKNOWN, context)

        // The creating dialog shown from the new-profile input is hidden on any result, success
        // or failure.
        bind(articlesModel.newProfile, ArticlesViewShowHandler(this))

        bind(articlesModel.searchQuery) {
            searchQuery = it
        }

        // A successful server sort is followed by a refresh so the list is reloaded in the new
        // order; a network failure gives the no-internet message and any other failure a generic
        // one.
        bind(articlesModel.sort) { result ->
            when (result) {
                is Success -> pullToRefresh()
                is Failure -> {
                    val errorResId = when (result.error) {
                        is OpointApiError.NetworkFail -> R.string.no_internet
                        else -> R.string.something_went_wrong
                    }
                    snackbar(context.getString(errorResId))
                }
                else -> {}
            }
        }

        // On failure the list is refreshed so it shows the server order again instead of the
        // unsaved drag order.
        bind(articlesModel.sortCustom) { result ->
            when (result) {
                is Success -> { }
                is Failure -> {
                    val errorResId = when (result.error) {
                        is OpointApiError.NetworkFail -> R.string.no_internet
                        else -> R.string.something_went_wrong
                    }
                    snackbar(context.getString(errorResId))
                    pullToRefresh()
                }
                else -> {}
            }
        }
        // combineLatest emits only after both streams have emitted once, then on each update of
        // either, so a late permission result runs the whole handler again with the last articles.
        val all = Observable.combineLatest(
                articlesModel.newArticles,
                articlesModel.accessControl) { a, p -> (a to p) }

        bind(all) { (model, result) ->
            val articlesResult = model.articles
            when (articlesResult) {
                is Success -> {
                    // Any open selection is ended because a new list can put different articles at
                    // the selected positions.
                    listActionMode?.finish()

                    find(R.id.loadErrorLayout).hideLayout()

                    // addAll replaces the adapter contents instead of appending and also clears
                    // its loading row.
                    articleAdapter.addAll(articlesResult.value)

                    watchId = articlesResult.value.watchId
                    startWatcher(articlesResult.value.watchId)

                    // Holders keep a reference to the adapter's userTags list, so rows bound after
                    // this call use the new tags.
                    when (model.tags) {
                        is Success -> {
                            articleAdapter.addTags(model.tags.value)
                        }
                        else -> {}
                    }

                    if (refreshing && !tagging) {
                        articlesList.smoothScrollToPosition(0)
                        refreshing = false
                    } else if (!tagging && fromDetail) {
                        articlesList.setSelection(position)
                        fromDetail = false
                    }
                    tagging = false

                    articlesRefreshLayout.isRefreshing = false

                    // An empty result clears the toolbar actions and shows the no-articles message
                    // in the error layout.
                    if (articlesResult.value.articles.isEmpty()) {
                        toolbar().setActions(Actions.empty)
                        find(R.id.loadErrorLayout).run {
                            showError(context.getString(R.string.no_articles_found))
                            visibility = View.VISIBLE
                        }
                    }
                    else {
                        // Only a Success from access control gives real permissions; Failure and
                        // Loading both fall back to UNKNOWN, which hides save and charts.
                        val chartsAndSavePerm = when (result) {
                            is Success -> {
                                "zippedPermission".log("success")
                                result.value.tagPermission() to result.value.statisticsPermission()
                            }
                            is Failure -> {
                                "zippedPermission".log("failure")
                                AccessPermission.UNKNOWN to AccessPermission.UNKNOWN
                            }
                            is Loading -> {
                                "zippedPermission".log("loading")
                                AccessPermission.UNKNOWN to AccessPermission.UNKNOWN
                            }
                        }
                        setupToolbar(filter, chartsAndSavePerm, context)
                    }
                }

                is Failure -> {
                    // Failures always stop the spinner; the error layout appears only when the
                    // failure did not come from a delete.
                    articlesRefreshLayout.isRefreshing = false
                    if (!deleting)
                        find(R.id.loadErrorLayout).run {
                            toolbar().setActions(Actions.empty)
                            showError(context.getString(R.string.pull_down))
                            visibility = View.VISIBLE
                        }
                    else {
                        snackbar(context.getString(R.string.cant_delete_articles))
                        deleting = false
                    }
                }
                is Loading -> {
                    this.bg("Loading")
                }
            }
        }

        bind(articlesModel.watcher) { watchResult ->
            when (watchResult) {
                is Success -> {
                    // A count of 0 leaves the banner as it is; only a positive count shows it and
                    // updates watchId.
                    if (watchResult.value.count > 0 && isWatcherShowing) {
                        watchId = watchResult.value.id
                        articlesNewCount.visibility = View.VISIBLE
                        articlesNewCountText.visibility = View.VISIBLE
                        articlesNewCountText.text = activity.getString(R.string.show_new_article_count, watchResult.value.count)
                    }
                }

                is Failure -> {
                    if (isWatcherShowing) {
                        watchResult.bg("Failure Watcher")
                        articlesNewCountText.text = activity.getString(R.string.load_new_articles_error)
                        articlesNewCount.visibility = View.VISIBLE
                        articlesNewCountText.visibility = View.VISIBLE
                    }
                }
                is Loading -> {
                }
            }
        }

        // A page result replaces the adapter contents; on failure the retry row appears, and it is
        // hidden again while the next attempt loads.
        bind(articlesModel.loadMoreArticles) { loadMoreResult ->
            val value = loadMoreResult.articles
            val tags = loadMoreResult.tags
            when (value) {
                is Success -> {
                    when(tags) {
                        is Success -> articleAdapter.addTags(tags.value)
                        else -> {}
                    }
                    articleAdapter.addAll(value.value)
                }
                is Failure -> {
                    articleRetryRipple.visibility = View.VISIBLE
                }
                is Loading -> {
                    articleRetryRipple.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Every id passed here must name a LoadErrorView, otherwise the cast throws.
     */
    private fun find(id: Int): LoadErrorView = findViewById(id) as LoadErrorView


    /**
     * Modal multi-choice lets a long press start an action mode; rows do not take focus, so their
     * clicks reach the list.
     */
    fun setupMultichoiceList() {
        articlesList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
        articlesList.setItemsCanFocus(false)
        articlesList.setMultiChoiceModeListener(ArticlesViewMultichoiceListener(this))
    }

    /**
     * Fills one row for the article given to article(); userTags is the adapter's own list, shared
     * by every holder.
     */
    private class ArticleHolder(val view: View, val userTags: List<Filter.SearchTag>, val loadImages: Boolean) {
        val header = view.findViewById(R.id.feedHeader) as TextView
        val summary = view.findViewById(R.id.feedSummary) as TextView
        val image = view.findViewById(R.id.feedImage) as ImageView
        val mediaType = view.findViewById(R.id.feedMediaType) as TextView
        val source = view.findViewById(R.id.feedSource) as TextView
        val tags = view.findViewById(R.id.feedTags) as TextView
        val drag = view.findViewById(R.id.dragHandler) as ImageView
        /**
         * Index of the image URL being tried; it is kept when the holder is bound to another
         * article.
         */
        var imageIndex = 0
        lateinit var article: Article

        fun article(article: Article) {
            this.article = article
            // Hidden first so a reused row never shows the previous article's image while the new
            // one is checked.
            image.visibility = View.GONE
            header.text = Html.fromHtml(article.head)
            if (!article.quote.isBlank()) {
                summary.text = Html.fromHtml(article.quote)
                summary.visibility = View.VISIBLE
            } else {
                summary.visibility = View.GONE
            }
            mediaType.text = article.mediaType
            if (article.tags.isEmpty()) {
                tags.visibility = View.GONE
            } else {
                tags.visibility = View.VISIBLE
                // Each article tag is matched by id against the user tags; unmatched tags are
                // dropped, and a match becomes a coloured font tag with "#" in front. Example:
                // article tags 3 and 7 with only user tag 7 "Sport" give "#Sport" in that tag's
                // colour.
                tags.text = Html.fromHtml(article.tags.mapNotNull {
                            userTags.filter { tag -> tag.id == it.id }.lastOrNull()?.run { "<font color='" + color.resourceColor() + "'>" + name + "</font>" }
                }.joinToString(" ") { "#$it" })
            }

            // Example: source "Daily", two alternative articles and the created time give "Daily
            // (2) / " followed by the elapsed-time text; with no alternatives the bracket part is
            // left out.
            source.text = "${article.source}${if (article.alternativeArticles.isNotEmpty()) " (${article.alternativeArticles.size})" else ""} / ${article.created.elapsedTime()}"
            if (!article.images.isEmpty() && loadImages) {
                image.visibility = View.VISIBLE
                // After measuring, the height is set to the measured width, so the image is shown
                // square.
                image.afterMeasure { width, _ ->
                    val layoutParams = image.layoutParams
                    layoutParams.height = width
                    image.layoutParams = layoutParams
                }

                // When imageIndex is past this article's image list, which can happen on a reused
                // holder, the last image is loaded instead.
                if(imageIndex < article.images.size)
                    // The URL is percent-decoded and "&amp;" is turned back into "&" (any case)
                    // before parsing.
                    Picasso.get().load(Uri.parse(Uri.decode(article.images[imageIndex].toString()).replace("&amp;", "&", true))).placeholder(appContext.getResources().getDrawable(R.drawable.ic_placeholder)).into(image, imageLoadCallback)
                else
                    Picasso.get().load(Uri.parse(Uri.decode(article.images[article.images.size-1].toString()).replace("&amp;", "&", true))).placeholder(appContext.getResources().getDrawable(R.drawable.ic_placeholder)).into(image, imageLoadCallback)
            }
            else {
                image.visibility = View.GONE
            }
        }

        /**
         * On a load error the next image URL is tried, without a placeholder, until the list runs
         * out; success needs no action.
         */
        private val imageLoadCallback = object : Callback {
            override fun onSuccess() { }

            override fun onError(error: Exception) {
                if((imageIndex + 1) < article.images.size){
                    imageIndex++
                    Picasso.get().load(Uri.parse(Uri.decode(article.images[imageIndex].toString()).replace("&amp;", "&", true))).into(image, this)
                }
            }
        }
    }

    /**
     * Keeps articles, the last Articles model and user tags for the list; loading adds a spinner
     * row, and canDrag shows drag handles and stops automatic paging.
     */
    class ArticleAdapter(val loadImages: Boolean, val loadMoreAction: (Articles) -> Unit) : BaseAdapter(), Swappable {
        var loading: Boolean = false
        var articles = ArrayList<Article>()
        /**
         * The last model given to addAll; its nextPage decides whether more can be loaded, and it
         * is passed to loadMoreAction.
         */
        var articlesModel: Articles = emptyArticles
        val userTags = ArrayList<Filter.SearchTag>()
        var canDrag = false

        /**
         * Notifying redraws the rows so their drag handles follow the new canDrag value.
         */
        fun toggleDraggable() {
            canDrag = !canDrag
            notifyDataSetChanged()
        }

        fun drag(drag: Boolean) {
            canDrag = drag
            notifyDataSetChanged()
        }

        fun addAll(articles: Articles) {
            this.articles.clear()
            this.articles.addAll(articles.articles)
            articlesModel = articles
            loading = false
            notifyDataSetChanged()
        }

        /**
         * The list is changed without notifying, so visible rows pick up new tags only when next
         * redrawn.
         */
        fun addTags(userTags: List<Filter.SearchTag>) {
            this.userTags.clear()
            this.userTags.addAll(userTags)
        }

        override fun getView(position: Int, article: View?, parent: ViewGroup): View {
            val root: View
            val holder: ArticleHolder

            // While a page is loading, the extra last row is a freshly inflated spinner; it
            // carries no ArticleHolder tag, which is why reuse checks the tag type.
            if (position == count - 1 && loading) {
                return parent.inflate(R.layout.loading)
            } else {
                // Paging starts when the last article row is drawn, with more than 5 articles,
                // nothing already loading, a non-blank nextPage and dragging off. Example: with 20
                // articles, drawing position 19 calls loadMoreAction and the count becomes 21.
                if (articles.size > 5 && position == articles.size - 1 && !loading && !articlesModel.nextPage.isBlank() && !canDrag) {
                    loadMoreAction(articlesModel)
                    loading = true
                    notifyDataSetChanged()
                }

                // A recycled view is reused only when it carries an ArticleHolder; otherwise a new
                // row is inflated and its holder stored in the tag.
                if (article == null || article.tag !is ArticleHolder) {
                    root = parent.inflate(R.layout.feed_list_item)
                    holder = ArticleHolder(root, userTags, loadImages)

                    root.tag = holder
                } else {
                    holder = article.tag as ArticleHolder
                    root = holder.view
                }

                if (position < articles.size) {
                    holder.article(articles[position])
                }
                setDragableIfCanDrag(holder)

                return root
            }
        }

        private fun setDragableIfCanDrag(holder: ArticleHolder) {
            if (canDrag)
                holder.drag.visibility = View.VISIBLE
            else
                holder.drag.visibility = View.GONE
        }

        override fun getItem(position: Int): Article {
            return articles[position]
        }

        /**
         * The spinner row has no article, so a fixed id is returned for it.
         */
        override fun getItemId(position: Int): Long {
            if (position < articles.size)
                return articles[position].articleId
            else
                return 5000
        }

        /**
         * One more than the article count while loading, to make room for the spinner row.
         */
        override fun getCount(): Int {
            return if (loading) {
                articles.size + 1
            } else {
                articles.size
            }
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun swapItems(originalPosition: Int, newPosition: Int) {
            // Moves one article instead of swapping two. Example: original 1 and new 3 take the
            // article out of index 1 and insert it at index 3.
            articles.add(newPosition, articles.removeAt(originalPosition))
            val list = articles.subList(Math.min(originalPosition, newPosition), Math.max(originalPosition, newPosition) + 1)
            var ar = list.map { it.articleId }
            ar.bg("List concurent?")
        }
    }
}
