/*
 * A screen layout for choosing which channels to include in or exclude from a search filter, using
 * a FilterAdapter list whose selections are the source of truth. It reports user intents through
 * the ChannelEvents subjects: paging, search terms, pull-to-refresh and returning to search.
 * onFinishInflate wires listeners whose lambdas read adapter and filter only when they fire. show
 * must run first, because it sets adapter, filter and model, attaches the list and renders each
 * Result that model.getChannels() emits. Back navigation and the toolbar both rebuild the channel
 * part of the filter from the adapter's current selections.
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
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.channel.ChannelEvents
import com.dralalix.android.screens.channel.defaultChannels
import com.dralalix.android.screens.channel.ChannelModel
import com.dralalix.android.screens.search.ChannelSearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.invoke
import com.dralalix.functional.Result
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind

import common.adapter.EndlessRecyclerOnScrollListener

import com.dralalix.utils.Actions

import kotlin.properties.Delegates

import opoint.views.filters.FilterAdapter

import rx.subjects.PublishSubject

class ChannelFilterView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), ChannelEvents {
    override val loadMoreWithOffset: PublishSubject<FiltersContainer.Channels> = PublishSubject.create<FiltersContainer.Channels>()
    override val loadWithTerm: PublishSubject<FiltersContainer.Channels> = PublishSubject.create<FiltersContainer.Channels>()
    override val goToSearch: PublishSubject<SearchFilter> = PublishSubject.create<SearchFilter>()
    override val refresh: PublishSubject<Unit> = PublishSubject.create()
    val scrollListener: EndlessRecyclerOnScrollListener = EndlessRecyclerOnScrollListener()
    /**
     * Backed by Delegates.notNull, so reading it before show assigns it throws
     * IllegalStateException; the same holds for filter and model.
     */
    internal var adapter: FilterAdapter by Delegates.notNull()
        private set
    internal var filter: Pair<SearchFilter, FilterType> by Delegates.notNull()
    private var model: ChannelModel by Delegates.notNull()

    /**
     * Passed to FilterAdapter and also called from show; each call recomputes the filter and the
     * toolbar actions from the adapter.
     */
    val setupToolbar: () -> Unit = {
        toolbar().apply {
            // Rebuilding the channel filter here keeps filter.first in step with whatever is
            // currently selected in the adapter.
            filter = filter.copy(first = filter.first.copy(channel = createChannelSearchFilter()))
            title = context.getString(R.string.chanel)
            // The reset menu appears only while at least one channel is excluded or included; with
            // nothing selected the toolbar has no actions.
            if (filter.first.channel.excluded.isEmpty() && filter.first.channel.included.isEmpty())
                actions = Actions.empty
            else
                actions = Actions(R.menu.search_menu).apply {
                    on(R.id.reset) {
                        adapter.replaceFiltered(emptyList(), emptyList())
                    }
                }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Back emits goToSearch with the current selections merged into the search filter, then
        // restores normal back handling so the override fires once.
        activity.overrideBackBehavior {
            goToSearch(filter.first.copy(channel = createChannelSearchFilter()))
            activity.setDefaultBackBehavior()
        }
        // Only Channels containers can page; any other container type throws
        // IllegalArgumentException when the scroll listener asks for more.
        bind(scrollListener.more) {
            when (adapter.container) {
                is FiltersContainer.Channels -> {
                    // No further page is requested while the container's offset equals "media:0".
                    if (adapter.container.offsetValue != "media:0") {
                        loadMoreWithOffset(adapter.container as FiltersContainer.Channels)
                    }
                }
                else -> throw java.lang.IllegalArgumentException("FiltersContainer: ${adapter.container} has bed type for this view.")
            }
        }

        onTextChanged(com.statoil.opoint.android.R.id.toolbarSearch) { term ->
            scrollListener.refresh()
            // A blank term is sent as a single space rather than as typed, for example "   "
            // becomes " " while "news" is sent unchanged.
            if (term.isBlank()) {
                loadWithTerm(defaultChannels.copy(searchTerm = " "))
            } else {
                loadWithTerm(defaultChannels.copy(searchTerm = term))
            }
        }

        // Pull-to-refresh only emits on refresh; the spinner is stopped later by the Success or
        // Failure branch in show.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refresh() }

        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3)
    }


    /**
     * Call order matters: the adapter is created and seeded from the incoming filter before
     * setupToolbar, because setupToolbar reads the selections back from the adapter.
     */
    fun show(model: ChannelModel, filter: Pair<SearchFilter, FilterType>) {
        tracker.setScreenName("Channel filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        this.filter = filter
        adapter = if (filter.second == FilterType.Excluded) FilterAdapter(setupToolbar, this)
        else FilterAdapter(setupToolbar, this)

        this.model = model

        adapter.replaceFiltered(filter.first.channel.excluded, filter.first.channel.included)

        setupToolbar()

        with(findViewById<RecyclerView>(R.id.filterRecyclerView)) {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ChannelFilterView.adapter
            addOnScrollListener(scrollListener)
        }

        // Loading shows the spinner and hides all messages. Success replaces the list and shows
        // the empty text and image only when no channels came back. Failure shows the empty text,
        // the error text and the image.
        bind(model.getChannels()) {
            when (it) {
                is Result.Success -> {
                    adapter.replaceAll(it.value)

                    findViewById<ImageView>(R.id.sadListImage).visibility = View.INVISIBLE
                    if (it.value.channels.isNotEmpty()) {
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
                    findViewById<TextView>(R.id.emptyListText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorListText).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.sadListImage).visibility = View.VISIBLE
                }
                is Result.Loading -> {
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
                    findViewById<TextView>(R.id.emptyListText).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.errorListText).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.sadListImage).visibility = View.INVISIBLE
                }
            }

        }
    }

    /**
     * Each selected item is cast to Filter.Channel, so an adapter holding another filter kind
     * throws ClassCastException here.
     */
    internal fun createChannelSearchFilter(): ChannelSearchFilter {
        val excluded = adapter.excludedItems.map { it as Filter.Channel }
        val included = adapter.includedItems.map { it as Filter.Channel }
        return ChannelSearchFilter(excluded, included)
    }

}
