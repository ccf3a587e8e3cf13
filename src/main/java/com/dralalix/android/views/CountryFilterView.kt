/*
 * Shows a swipe-refreshable, endlessly scrolling list of countries that the user can mark as
 * included or excluded for a search filter. It reports what the user does through the
 * PublishSubjects it exposes as CountryEvents. onFinishInflate wires the scroll, back, search-text
 * and pull-to-refresh handlers, and show must follow it, because show supplies the model, the
 * starting filter and the adapter that those handlers read. Results from the model fill the
 * adapter and switch the empty, error and loading indicators, while setupToolbar copies the
 * adapter's current selection back into the stored filter.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.FiltersContainer
import com.dralalix.android.screens.countryFilter.CountryEvents
import com.dralalix.android.screens.countryFilter.CountryModel
import com.dralalix.android.screens.countryFilter.defaultCountries
import com.dralalix.android.screens.search.CountrySearchFilter
import com.dralalix.android.screens.search.SearchFilter
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.utils.Actions
import common.adapter.EndlessRecyclerOnScrollListener
import kotlinx.android.synthetic.main.view_country_filter.view.*
import opoint.views.filters.FilterAdapter
import rx.subjects.PublishSubject
import kotlin.properties.Delegates

class CountryFilterView(context: Context,
                        attrs: AttributeSet
) : RxLayout(context, attrs), CountryEvents {

    /**
     * Its more stream emits when the list nears its end; refresh() resets it whenever a new search
     * term starts a fresh list.
     */
    val scrollListener = EndlessRecyclerOnScrollListener()

    override val loadMoreWithOffset = PublishSubject.create<FiltersContainer.Countries>()

    override val loadWithTerm = PublishSubject.create<FiltersContainer.Countries>()

    override val refresh = PublishSubject.create<Unit>()

    override val goToSearch = PublishSubject.create<SearchFilter>()

    /**
     * Delegates.notNull throws IllegalStateException if this is read before show assigns it, so
     * every handler wired in onFinishInflate depends on show having run first.
     */
    var adapter: FilterAdapter by Delegates.notNull()

    private var filter: Pair<SearchFilter, FilterType> by Delegates.notNull()

    private var model: CountryModel by Delegates.notNull()

    override fun onFinishInflate() {
        super.onFinishInflate()

        bind(scrollListener.more) {
            if (adapter.container is FiltersContainer.Countries) {
                // No further page is requested once the container's offset equals "geo:0"; any
                // other offset passes the current container on so the next page can load.
                if (adapter.container.offsetValue != "geo:0") {
                    loadMoreWithOffset(adapter.container as FiltersContainer.Countries)
                }
            } else {
                throw IllegalArgumentException("FiltersContainer: ${adapter.container} has bed type for this view.")
            }
        }

        // On back, the adapter's current selection is folded into the original search filter and
        // emitted, then default back handling is restored so the next back press behaves normally.
        activity.overrideBackBehavior {
            goToSearch(filter.first.copy(country = createCountrySearchFilter()))
            activity.setDefaultBackBehavior()
        }

        onTextChanged(com.statoil.opoint.android.R.id.toolbarSearch) {
            scrollListener.refresh()
            // A blank entry is sent as a single space rather than an empty term, so typing "  "
            // sends " ".
            if (it.isBlank()) {
                loadWithTerm(defaultCountries.copy(searchTerm = " "))
            } else {
                loadWithTerm(defaultCountries.copy(searchTerm = it))
            }
        }

        refreshLayout.setOnRefreshListener { refresh() }
        refreshLayout.setColorSchemeResources(
                R.color.swipe1,
                R.color.swipe2,
                R.color.swipe3
        )
    }

    fun show(model: CountryModel, filter: Pair<SearchFilter, FilterType>) {
        tracker.setScreenName("Country filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        this.filter = filter
        this.model = model
        adapter = if (filter.second == FilterType.Excluded) FilterAdapter(setupToolbar, this) else FilterAdapter(setupToolbar, this)
        // Seeds the adapter with the countries already excluded and included in the incoming
        // filter before the first load arrives.
        adapter.replaceFiltered(filter.first.country.excluded, filter.first.country.included)
        setupToolbar()
        filterRecyclerView.addOnScrollListener(scrollListener)
        filterRecyclerView.layoutManager = LinearLayoutManager(context)
        filterRecyclerView.adapter = adapter
        // Each Result from the model sets the list state. A Success with no countries shows the
        // empty text and the sad image and hides the error text, while Loading shows the refresh
        // spinner and hides all three.
        bind(model.getCountries()) {
            when (it) {
                is Result.Success -> {
                    adapter.replaceAll(it.value)
                    sadListImage.visibility = INVISIBLE
                    if (!it.value.countries.isEmpty()) {
                        emptyListText.visibility = INVISIBLE
                    } else {
                        emptyListText.visibility = VISIBLE
                        sadListImage.visibility = VISIBLE
                    }
                    errorListText.visibility = INVISIBLE
                    refreshLayout.isRefreshing = false
                }
                is Result.Failure -> {
                    refreshLayout.isRefreshing = false
                    emptyListText.visibility = VISIBLE
                    sadListImage.visibility = VISIBLE
                    errorListText.visibility = VISIBLE
                }
                is Result.Loading -> {
                    refreshLayout.isRefreshing = true
                    emptyListText.visibility = INVISIBLE
                    sadListImage.visibility = INVISIBLE
                    errorListText.visibility = INVISIBLE
                }
            }
        }
    }

    val setupToolbar: () -> Unit = {
        toolbar().apply {
            // Rebuilds the stored filter from the adapter's present selection each time this runs,
            // so the reset menu appears only when at least one country is included or excluded.
            filter = filter.copy(first = filter.first.copy(country = createCountrySearchFilter()))
            title = context.getString(R.string.country)
            if (filter.first.country.excluded.isEmpty() && filter.first.country.included.isEmpty()) {
                actions = Actions.empty
            } else {
                actions = Actions(R.menu.search_menu).apply {
                    this.on(R.id.reset) {
                        // Clears both selections in the adapter; the stored filter picks this up
                        // the next time setupToolbar or createCountrySearchFilter reads the
                        // adapter.
                        adapter.replaceFiltered(emptyList(), emptyList())
                    }
                }
            }
        }
    }

    /**
     * Casts every selected item to Filter.Country, so a non-country item in the adapter would
     * throw ClassCastException.
     */
    private fun createCountrySearchFilter() =
            CountrySearchFilter(adapter.excludedItems.map { it as Filter.Country },
                    adapter.includedItems.map { it as Filter.Country })
}
