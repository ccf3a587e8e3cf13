/*
 * Shows the home screen: a list of search profiles and tags with per-item counts, a search button
 * and a retry panel, and turns clicks into the HomeEvents streams. show(model) binds the model's
 * streams. Access control picks the toolbar menu, watcher results feed counts into the adapter,
 * and profiles, tags and access together decide which sections are listed or whether the retry
 * panel appears. It ends by firing getAccessControl. HomeViewAdapter keeps the list state and
 * calls back into this view's subjects for article and delete events.
 */
package com.dralalix.android.views

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.melnykov.fab.FloatingActionButton
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.AccessPermission
import com.dralalix.android.model.Filter
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.android.screens.home.HomeEvents
import com.dralalix.android.screens.home.HomeModel
import com.dralalix.android.screens.home.WatcherFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.snackbar
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Either
import com.dralalix.functional.Result
import com.dralalix.functional.flatMap
import com.dralalix.functional.invoke
import com.dralalix.functional.map
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.ui.rx.clickEvent
import com.dralalix.utils.Actions
import com.dralalix.utils.ToolbarDelegate
import com.dralalix.utils.bg
import com.pnikosis.materialishprogress.ProgressWheel
import rx.Observable
import rx.subjects.PublishSubject

class HomeView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), HomeEvents {

    /**
     * Each getter looks the view up again on every access rather than caching it, so these only
     * work once the layout is inflated.
     */
    private val mainList: RecyclerView get() = findViewById<RecyclerView>(R.id.mainList)
    private val fab: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.fab)
    private val tryAgain: TextView get() = findViewById<TextView>(R.id.tryAgain)
    private val tryAgainText: TextView get() = findViewById<TextView>(R.id.tryAgainText)
    private val tryAgainLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.tryAgainLayout)
    private val progress: ProgressWheel get() = findViewById<ProgressWheel>(R.id.progress)

    override fun onFinishInflate() {
        super.onFinishInflate()
        mainList.layoutManager = LinearLayoutManager(context)
        mainList.adapter = adapter
        mainList.setHasFixedSize(true)

        // Links the floating button to the list's scrolling, which the library uses to hide and
        // show it.
        fab.attachToRecyclerView(mainList)
    }

    /**
     * The side effects run only while something subscribes to this stream. Each retry click
     * re-requests access control and swaps the retry button and text for the progress wheel.
     * getAccessControl is read when the click arrives, so its later declaration does not matter.
     */
    override val loadAgain: Observable<Unit> = clickEvent(com.statoil.opoint.android.R.id.tryAgain).doOnNext {
        getAccessControl.invoke()
        tryAgain.visibility = View.GONE
        tryAgainText.visibility = View.GONE
        progress.visibility = View.VISIBLE
    }

    override val deleteProfile = PublishSubject.create<Long>()
    override val goToSearch: Observable<Unit> = clickEvent(com.statoil.opoint.android.R.id.fab)
    override val goToArticles = PublishSubject.create<Filter>()
    override val goToSettings = PublishSubject.create<Unit>()
    override val logout = PublishSubject.create<Unit>()
    override val getAccessControl = PublishSubject.create<Unit>()
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * Gets this view so its click and delete callbacks can emit on goToArticles and deleteProfile.
     */
    private val adapter = HomeViewAdapter(this, context)

    fun show(model: HomeModel) {
        with(tracker) {
            setScreenName("Home View")
            send(HitBuilders.ScreenViewBuilder().build())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.window.statusBarColor = ContextCompat.getColor(context, R.color.primary_color_dark_status)
        }

        val delegate = toolbar()
        delegate.setTitle(context.getString(R.string.app_name))

        // Only a loaded profile permission of RESTRICTED or ENABLED gets the menu with the sort
        // item; loading and failure fall back to UNKNOWN.
        bind(model.accessControl) {
            when (it) {
                is Result.Loading -> setupToolbarAccordingToPerm(delegate, AccessPermission.UNKNOWN)
                is Result.Success -> setupToolbarAccordingToPerm(delegate, it.value.profilePermission())
                is Result.Failure -> setupToolbarAccordingToPerm(delegate, AccessPermission.UNKNOWN)
            }
        }

        bind(model.deleteProfile) {
            if (!(it.bg("delete?"))) {
                snackbar(context.getString(R.string.something_went_wrong))
            }
        }

        // Bound with an empty handler so these streams are subscribed; their values need no
        // handling here.
        bind(Observable.merge(model.goTo, model.logout)) { }

        // A failed or unfinished watcher result becomes a zero-count placeholder under Filter.None
        // rather than under its own filter, so the adapter does not match it to that filter's row.
        bind(model.watchers) {
            adapter.replaceWatchers(it.map {
                val filter = it.first

                val filterWithCount = when (filter) {
                    is Result.Success -> {
                        SectionWatcher(it.second, filter.value.count)
                    }

                    else -> {
                        val filter = Filter.None
                        SectionWatcher(WatcherFilter(filter, 0L), 0L)
                    }
                }

                filterWithCount
            })
        }

        // combineLatest emits only after both streams have emitted once, then again whenever
        // either changes.
        bind(Observable.combineLatest(
                model.profilesAndTags,
                model.accessControl,
                { a, p -> a to p })) {

            val v = it.first

            val v1 = v.first
            val v2 = v.second

            // Profiles and tags together, only when both loaded successfully
            val result = v1.flatMap { profiles -> v2.map { tags -> profiles to tags } }

            when (result) {
                is Result.Success -> {
                    tryAgainLayout.visibility = View.GONE
                    // Both lists empty: show the no-profiles message without a retry button; the
                    // access handling below still replaces the list with an empty one.
                    if (result.value.first.isEmpty() && result.value.second.isEmpty()) {
                        tryAgainText.text = context.getString(R.string.no_profile_tags)
                        tryAgainText.visibility = View.VISIBLE
                        tryAgain.visibility = View.GONE
                        tryAgainLayout.visibility = View.VISIBLE
                    }
                    val access = it.second
                    // Access still loading leaves the list untouched; the next access emission
                    // reruns this block.
                    when (access) {
                        is Result.Failure -> {
                            // Failed access counts as UNKNOWN for both sections, which canSee
                            // rejects, so the list ends up empty.
                            showContentAccordingToPerm(AccessPermission.UNKNOWN, AccessPermission.UNKNOWN, result)
                            snackbar(context.getString(R.string.something_went_wrong))
                        }
                        is Result.Success -> {
                            showContentAccordingToPerm(access.value.profilePermission(), access.value.tagPermission(), result)
                        }

                        is Result.Loading -> {

                        }
                    }
                }
                is Result.Failure -> {
                    // Loading profiles or tags failed: show the retry panel and stop the progress
                    // wheel; a retry click goes through loadAgain.
                    tryAgainLayout.visibility = View.VISIBLE
                    tryAgain.visibility = View.VISIBLE
                    tryAgainText.visibility = View.VISIBLE
                    progress.visibility = View.GONE
                    // Any exception from the logout is caught here instead of escaping the bind
                    // callback. Only LoginRequired leads to logout.
                    try {
                        if (result.error is OpointApiError.LoginRequired) logout.invoke()
                    } catch (e: Exception) {
                        this.bg("on Error not implemented " + e)
                    }
                }

                is Result.Loading -> {

                }
            }
        }

        // Fired after every bind above is attached, so any result it leads to reaches these
        // handlers.
        getAccessControl.invoke()
    }

    /**
     * RESTRICTED and ENABLED get the menu with the sort item; every other permission, UNKNOWN
     * included, gets the restricted menu with settings only.
     */
    internal fun setupToolbarAccordingToPerm(delegate: ToolbarDelegate, p: AccessPermission) {
        when (p) {
            AccessPermission.RESTRICTED -> toolbarWithRemove(delegate)
            AccessPermission.ENABLED -> toolbarWithRemove(delegate)
            else -> toolbarWithoutRemove(delegate)
        }
    }

    private fun toolbarWithRemove(delegate: ToolbarDelegate) {
        delegate.setActions(Actions(R.menu.home_menu).apply {

            on(R.id.settings) {
                goToSettings.invoke()
            }

            // Toggles remove buttons on all rows; notifyDataSetChanged rebinds every holder so
            // each picks up the new flag.
            on(R.id.sort) {
                adapter.showRemoveButton = !adapter.showRemoveButton
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun toolbarWithoutRemove(delegate: ToolbarDelegate) {
        delegate.setActions(Actions(R.menu.home_menu_restricted).apply {

            on(R.id.settings) {
                goToSettings.invoke()
            }
        })

    }

    /**
     * Rebuilds the list from scratch on Success and does nothing otherwise. A section gets a
     * header and its items only when it is non-empty and its permission passes canSee. For
     * example, two profiles with ENABLED and three tags with UNKNOWN give [Header, Profile,
     * Profile]. Watcher counts are applied by the adapter's replaceAll.
     */
    private fun showContentAccordingToPerm(profilePerm: AccessPermission, tagPerm: AccessPermission, result: Result<OpointApiError, Pair<List<Filter.SearchProfile>, List<Filter.SearchTag>>>) {
        if (result is Result.Success) {
            adapter.replaceAll(mutableListOf<HomeItem>().apply {

                if (result.value.first.isNotEmpty() && canSee(profilePerm)) {
                    add(HomeItem.Header(context.getString(R.string.profiles)))
                    addAll(result.value.first.map { HomeItem.ProfileItem(it, permission = profilePerm) })
                }

                if (result.value.second.isNotEmpty() && canSee(tagPerm)) {
                    add(HomeItem.Header(context.getString(R.string.tags)))
                    addAll(result.value.second.map { HomeItem.TagItem(it) })
                }
            })
        }
    }

    private fun canSee(accessPermission: AccessPermission) =
            accessPermission == AccessPermission.RESTRICTED || accessPermission == AccessPermission.ENABLED
}
