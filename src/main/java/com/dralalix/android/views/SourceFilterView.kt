/*
 * A screen for picking sources as a search filter. It shows a paged, searchable list of sources
 * from SourceModel in a FilterAdapter and keeps the chosen excluded and included sources in that
 * adapter. Back navigation turns the selection into a SourceSearchFilter and emits goToSearch.
 * Scrolling, typing, pulling to refresh and the toolbar reset feed the SourceEvents subjects or
 * the adapter. show() must run before any of these handlers fire, because adapter, filter and
 * model are notNull delegates that throw if read before they are set.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet
import android.view.View

import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.android.screens.search.SourceSearchFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.utils.Actions

import common.adapter.EndlessRecyclerOnScrollListener

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.view_source_filter.view.*

import opoint.screens.SourceEvents
import opoint.screens.SourceModel
import opoint.screens.defaultSources
import opoint.views.filters.FilterAdapter

import rx.subjects.PublishSubject

class SourceFilterView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), SourceEvents {
    /**
     * Attached to the list in show(); its more stream drives paging, and a new search term calls
     * refresh on it first.
     */
    val scrollListener = EndlessRecyclerOnScrollListener()

    /**
     * These subjects are the SourceEvents outputs; the view emits into them by calling them like
     * functions.
     */
    override val loadMoreWithOffset = PublishSubject.create<FiltersContainer.Sources>()

    override val loadWithTerm = PublishSubject.create<FiltersContainer.Sources>()

    override val goToSearch = PublishSubject.create<SearchFilter>()

    override val refresh = PublishSubject.create<Unit>()

    /**
     * Assigned in show(); reading it earlier throws IllegalStateException.
     */
    var adapter : FilterAdapter by Delegates.notNull()

    /**
     * Pairs the search filter being edited with the FilterType; show() only compares the type
     * against Excluded.
     */
    private var filter : Pair<SearchFilter, FilterType> by Delegates.notNull()

    private var model : SourceModel by Delegates.notNull()

    /**
     * Copies the adapter's current selection into filter, so filter.first.source always reflects
     * the latter. It is also passed to FilterAdapter as a callback.
     */
    val setupToolbar : () -> Unit = {
        val toolbar = toolbar()

        val sourceFilter = createSourceFilter()

        filter = filter.copy(first = filter.first.copy(source = sourceFilter))

        toolbar.setTitle(context.getString(R.string.source))

        if(filter.first.source.excluded.isEmpty() && filter.first.source.included.isEmpty()) {
            // With nothing excluded or included there is nothing to reset, so no menu is shown.
            toolbar.setActions(Actions.empty)
        } else {
            val action = Actions(R.menu.search_menu).apply {
                // Reset clears both lists in the adapter; the selection in filter changes only
                // when setupToolbar runs again.
                on(R.id.reset) { adapter.replaceFiltered(emptyList(), emptyList()) }
            }

            toolbar.setActions(action)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        toolbar().setTitle(context.getString(R.string.source))

        bind(scrollListener.more) {
            if (adapter.container is FiltersContainer.Sources) {
                // Paging only continues for a Sources container, and stops once the offset is
                // "site:0", which means nothing follows.
                if (adapter.container.offsetValue != "site:0") {
                    loadMoreWithOffset(adapter.container as FiltersContainer.Sources)
                }
            }
        }

        // Back rebuilds the source filter from the adapter, sends it to search, then restores the
        // default back handling, so this override fires once.
        activity.overrideBackBehavior {
            val source = createSourceFilter()
            goToSearch(filter.first.copy(source = source))
            activity.setDefaultBackBehavior()
        }

        onTextChanged(com.statoil.opoint.android.R.id.toolbarSearch) {
            scrollListener.refresh()

            // A blank query reloads the default sources with a single-space term; any other text
            // becomes the term.
            if (it.isBlank()) loadWithTerm(defaultSources.copy(searchTerm = " "))
            else loadWithTerm(defaultSources.copy(searchTerm = it))
        }

        refreshLayout.setOnRefreshListener { refresh() }
        refreshLayout.setColorSchemeResources(R.color.swipe1,
                R.color.swipe2, R.color.swipe3)
    }

    fun show(model: SourceModel, filter : Pair<SearchFilter, FilterType>) {
        tracker.setScreenName("Source filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        this.filter = filter
        this.model = model
        adapter = if(filter.second == FilterType.Excluded) FilterAdapter(setupToolbar, this)
        else FilterAdapter(setupToolbar, this)
        // Seeds the adapter with the selection that the caller's filter already holds.
        adapter.replaceFiltered(filter.first.source.excluded, filter.first.source.included)
        setupToolbar()

        filterRecyclerView.addOnScrollListener(scrollListener)
        filterRecyclerView.layoutManager = LinearLayoutManager(context)
        filterRecyclerView.adapter = adapter

        // Maps each load state to the refresh spinner and the empty, error and sad-image views.
        bind(model.sources) {
            when(it) {
                is Result.Failure -> {
                    refreshLayout.isRefreshing = false

                    emptyListText.visibility = View.VISIBLE
                    errorListText.visibility = View.VISIBLE
                    sadListImage.visibility = View.VISIBLE
                }

                is Result.Loading -> {
                    refreshLayout.isRefreshing = true

                    emptyListText.visibility = View.INVISIBLE
                    errorListText.visibility = View.INVISIBLE
                    sadListImage.visibility = View.INVISIBLE
                }

                is Result.Success -> {
                    adapter.replaceAll(it.value)

                    sadListImage.visibility = View.INVISIBLE

                    // An empty success shows the sad image and the empty text. A non-empty one
                    // hides both, leaving the error text invisible.
                    if(it.value.sources.isNotEmpty()) emptyListText.visibility = View.GONE
                    else {
                        sadListImage.visibility = View.VISIBLE
                        emptyListText.visibility = View.VISIBLE
                    }

                    errorListText.visibility = View.INVISIBLE
                    refreshLayout.isRefreshing = false
                }
            }
        }
    }

    private fun createSourceFilter(): SourceSearchFilter {
        // Any selected item that is not a Filter.Source makes the cast throw ClassCastException.
        val excludedItems = adapter.excludedItems.map { it as Filter.Source }
        val includedItems = adapter.includedItems.map { it as Filter.Source }

        return SourceSearchFilter(excludedItems, includedItems)
    }
}
