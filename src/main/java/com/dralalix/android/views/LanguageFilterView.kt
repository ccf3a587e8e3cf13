/*
 * A layout for choosing which languages a search filter includes or excludes, which reports user
 * intents as PublishSubjects through LanguageEvents: load the next page, search by term, pull to
 * refresh, and return to search. onFinishInflate connects the toolbar search box, endless
 * scrolling and swipe refresh to those subjects. show must then supply the model and current
 * filter, because the adapter, filter and model start unset. It builds the FilterAdapter, seeds it
 * with the existing selection, and draws each Result from model.languages as a list, empty, error
 * or loading state. setupToolbar and createLanguageSearchFilter copy the adapter's selection back
 * into the filter pair, which the back action emits through goToSearch.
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
import com.dralalix.android.screens.language.LanguageEvents
import com.dralalix.android.screens.language.LanguageModel
import com.dralalix.android.screens.language.defaultLanguages
import com.dralalix.android.screens.search.LanguageSearchFilter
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

import kotlin.properties.Delegates

import opoint.views.filters.FilterAdapter

import rx.subjects.PublishSubject

class LanguageFilterView(context: Context, attrs: AttributeSet)
    : RxLayout(context, attrs), LanguageEvents {
    /**
     * Its more stream drives paging, and its refresh() is called before each new search term.
     */
    val scrollListener = EndlessRecyclerOnScrollListener()
    override val loadMoreWithOffset = PublishSubject.create<FiltersContainer.Languages>()
    override val loadWithTerm = PublishSubject.create<FiltersContainer.Languages>()
    override val refresh: PublishSubject<Unit> = PublishSubject.create()
    override val goToSearch = PublishSubject.create<SearchFilter>()
    /**
     * Reading any of these Delegates.notNull properties before show assigns them throws
     * IllegalStateException, so the scroll, back and reset callbacks depend on show having run.
     */
    var adapter: FilterAdapter by Delegates.notNull()
    private var filter: Pair<SearchFilter, FilterType> by Delegates.notNull()
    private var model: LanguageModel by Delegates.notNull()

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar().setTitle(context.getString(R.string.language))
        bind(scrollListener.more) {
            if (adapter.container is FiltersContainer.Languages) {
                // No further page is requested once the offset is "lang:0", which means nothing
                // follows; any other container type is ignored.
                if (adapter.container.offsetValue != "lang:0") {
                    // The explicit cast is needed because adapter is a delegated var, so Kotlin
                    // cannot smart-cast adapter.container from the is-check above.
                    loadMoreWithOffset(adapter.container as FiltersContainer.Languages)
                }
            }
        }

        // On back, the selection is rebuilt from the adapter, sent on goToSearch, and then the
        // default back behavior is restored so this override handles only one press.
        activity.overrideBackBehavior {
            goToSearch(filter.first.copy(language = createLanguageSearchFilter()))
            activity.setDefaultBackBehavior()
        }
        onTextChanged(com.statoil.opoint.android.R.id.toolbarSearch) { query ->
            scrollListener.refresh()
            // A blank query such as "   " is sent as searchTerm " ", so clearing the box reloads
            // the default language list.
            if (query.isBlank()) {
                loadWithTerm(defaultLanguages.copy(searchTerm = " "))
            } else {
                loadWithTerm(defaultLanguages.copy(searchTerm = query))
            }
        }

        val refreshLayout = findViewById(R.id.refreshLayout) as SwipeRefreshLayout
        refreshLayout.setOnRefreshListener {
            refresh()
        }

        refreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3)

    }

    fun show(model: LanguageModel, filter: Pair<SearchFilter, FilterType>) {
        tracker.setScreenName("Language filter View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
        this.filter = filter
        this.model = model
        adapter = when (filter.second) {
            FilterType.Excluded -> {
                FilterAdapter(setupToolbar, this)
            }
            else -> FilterAdapter(setupToolbar, this)
        }
        // Excluded languages are passed first and included second, matching the argument order of
        // replaceFiltered.
        adapter.replaceFiltered(filter.first.language.excluded, filter.first.language.included)
        // This runs after adapter is assigned, because setupToolbar reads adapter through
        // createLanguageSearchFilter.
        setupToolbar()
        val filterRecyclerView = findViewById(R.id.filterRecyclerView) as RecyclerView
        filterRecyclerView.addOnScrollListener(scrollListener)
        filterRecyclerView.layoutManager = LinearLayoutManager(context)
        filterRecyclerView.adapter = adapter

        // Each emitted Result sets the spinner and the three indicator views, so the screen always
        // reflects the latest state.
        bind(model.languages, {
            val refreshLayout = findViewById(R.id.refreshLayout) as SwipeRefreshLayout
            val sadListImage = findViewById(R.id.sadListImage) as ImageView
            val emptyListText = findViewById(R.id.emptyListText) as TextView
            val errorListText = findViewById(R.id.errorListText) as TextView
            when (it) {
                is Result.Success -> {
                    refreshLayout.isRefreshing = false
                    adapter.replaceAll(it.value)
                    sadListImage.visibility = View.INVISIBLE
                    // An empty successful page shows both the empty text and the sad image, while
                    // a non-empty page hides the empty text. The error text is hidden in either
                    // case.
                    if (it.value.languages.isNotEmpty()) {
                        emptyListText.visibility = View.GONE
                    } else {
                        emptyListText.visibility = View.VISIBLE
                        sadListImage.visibility = View.VISIBLE
                    }
                    errorListText.visibility = View.INVISIBLE
                    refreshLayout.isRefreshing = false
                }
                is Result.Failure -> {
                    // A failure shows the empty text, error text and image together and stops the
                    // spinner.
                    refreshLayout.isRefreshing = false
                    emptyListText.visibility = View.VISIBLE
                    errorListText.visibility = View.VISIBLE
                    sadListImage.visibility = View.VISIBLE
                }
                is Result.Loading -> {
                    // While loading, only the spinner shows; every indicator is hidden until the
                    // next result arrives.
                    refreshLayout.isRefreshing = true
                    errorListText.visibility = INVISIBLE
                    emptyListText.visibility = INVISIBLE
                    sadListImage.visibility = INVISIBLE
                }
            }
        })
    }

    // Syncs the filter with the adapter's selection and updates the toolbar actions.
    val setupToolbar = {
        val toolbar = toolbar()
        filter = filter.copy(first = filter.first.copy(language = createLanguageSearchFilter()))
        toolbar.setTitle(context.getString(R.string.language))
        if (!filter.first.language.excluded.isEmpty() || !filter.first.language.included.isEmpty()) {
            // The reset action appears only when at least one language is included or excluded.
            // With no selection, the toolbar gets Actions.empty.
            toolbar.setActions(Actions(R.menu.search_menu).apply {
                on(R.id.reset) {
                    // Reset clears both lists in the adapter. It does not change filter directly,
                    // which is next updated on the following setupToolbar call.
                    adapter.replaceFiltered(emptyList(), emptyList())
                }
            })
        } else toolbar.setActions(Actions.empty)
    }

    /**
     * Every selected item is cast to Filter.Language, so a different Filter subtype in either
     * adapter list would throw ClassCastException here.
     */
    private fun createLanguageSearchFilter(): LanguageSearchFilter {
        val excluded = adapter.excludedItems.map { filterItem -> filterItem as Filter.Language }
        val included = adapter.includedItems.map { filterItem -> filterItem as Filter.Language }
        return LanguageSearchFilter(
                excluded = excluded,
                included = included
        )
    }
}
