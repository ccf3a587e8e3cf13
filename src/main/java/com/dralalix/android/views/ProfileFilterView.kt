/*
 * Shows a list of profiles that the user can include in or exclude from a search filter, and
 * reports the user's actions through three subjects. show stores the model and filter and builds a
 * FilterAdapter seeded with the current selections. It then binds model.profiles to the list, the
 * swipe spinner and the empty and error indicators. Typing in the toolbar search emits
 * loadWithTerm, swipe-to-refresh emits refresh, and back emits goToSearch with the filter rebuilt
 * from the adapter. show must run first, because the back handler, setupToolbar and
 * createProfileSearchFilter all read delegates that show assigns.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.profile.ProfileEvents
import com.dralalix.android.screens.profile.ProfileModel
import com.dralalix.android.screens.search.ProfileSearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.invoke
import com.dralalix.functional.Result
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.utils.Actions
import com.dralalix.android.R

import kotlin.properties.Delegates

import opoint.views.filters.FilterAdapter

import rx.subjects.PublishSubject

class ProfileFilterView (context: Context, attrs: AttributeSet) : RxLayout(context, attrs), ProfileEvents {

    override val goToSearch: PublishSubject<SearchFilter> = PublishSubject.create()
    override val loadWithTerm = PublishSubject.create<String>()
    override val refresh = PublishSubject.create<Unit>()

    /**
     * These notNull delegates throw IllegalStateException if read before show assigns them.
     */
    var adapter by Delegates.notNull<FilterAdapter>()
    private var filter by Delegates.notNull<Pair<SearchFilter, FilterType>>()
    private var model by Delegates.notNull<ProfileModel>()


    /**
     * Called from show and handed to the adapter as a callback. It rewrites the stored filter's
     * profile from the adapter's current selections. It offers the reset action only when at least
     * one profile is included or excluded, and reset empties both lists in the adapter.
     */
    val setupToolbar: () -> Unit = {
        val toolbar = this.toolbar()
            filter = filter.copy(first = filter.first.copy(profile = createProfileSearchFilter()))
            toolbar.title = context.getString(R.string.profile)
            if (filter.first.profile.excluded.isEmpty() && filter.first.profile.included.isEmpty())
                toolbar.actions = Actions.empty
            else
                toolbar.actions = Actions(R.menu.search_menu).apply { on(R.id.reset) { adapter.replaceFiltered(emptyList(), emptyList()) } }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Emits goToSearch with the current selections and then restores the default behavior, so
        // the next back press is handled normally.
        activity.overrideBackBehavior {
            goToSearch(filter.first.copy(profile = createProfileSearchFilter()))
            activity.setDefaultBackBehavior()
        }
        onTextChanged(com.statoil.opoint.android.R.id.toolbarSearch) {
            // A blank term is sent as a single space
            if (it.isBlank()) loadWithTerm(" ")
            else loadWithTerm(it)
        }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3)

    }

    fun show(model: ProfileModel, filter: Pair<SearchFilter, FilterType>) {

        tracker.setScreenName("Profile filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        this.filter = filter
        this.model = model
        if (filter.second == FilterType.Excluded)
            adapter = FilterAdapter(setupToolbar, this)
        else
            adapter = FilterAdapter(setupToolbar, this)

        // Seeding must come before setupToolbar, which reads the adapter's lists to decide whether
        // reset is shown.
        adapter.replaceFiltered(filter.first.profile.excluded, filter.first.profile.included)

        setupToolbar()
        val layout = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.filterRecyclerView).layoutManager = layout
        findViewById<RecyclerView>(R.id.filterRecyclerView).adapter = adapter
        // On Success the list is replaced and the sad image is shown only for an empty result. On
        // Failure the spinner stops and all three indicators appear. Loading starts the spinner
        // and hides the empty text, but leaves the image and error text as they were.
        bind(model.profiles) {
            when (it) {
                is Result.Success -> {
                    adapter.replaceAll(FiltersContainer.Profiles(it.value, "", ""))
                    findViewById<ImageView>(R.id.sadListImage).visibility = View.INVISIBLE
                    if (it.value.isNotEmpty()) {
                        findViewById<TextView>(R.id.emptyListText).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.emptyListText).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.sadListImage).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.errorListText).visibility = View.INVISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                }
                is Result.Failure -> {
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    findViewById<ImageView>(R.id.sadListImage).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.emptyListText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorListText).visibility = View.VISIBLE
                }
                is Result.Loading -> {
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
                    findViewById<TextView>(R.id.emptyListText).visibility = View.GONE
                }
            }

        }
    }

    /**
     * Casts every adapter item to Filter.SearchProfile, so any other Filter kind in either list
     * throws ClassCastException.
     */
    private fun createProfileSearchFilter(): ProfileSearchFilter =
        ProfileSearchFilter(
            adapter.excludedItems.map { it as Filter.SearchProfile },
            adapter.includedItems.map { it as Filter.SearchProfile }
        )


}
