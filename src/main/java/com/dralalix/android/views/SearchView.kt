/*
 * A search-filter screen view that keeps the current SearchModel in a mutable field and turns
 * clicks into the event streams declared by SearchEvents. show() must run first: it stores the
 * model and fills the toolbar, the filter summary texts and the term chips. After that, chip taps,
 * the add button and the field's editor actions each replace searchModel with a copied filter, and
 * the view changes happen alongside. Each navigation stream first folds any text still in the
 * search field into the filter, so the emitted filter includes what the user typed but did not
 * add.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.support.v4.widget.NestedScrollView
import android.text.Html
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.DateTimeValue
import com.dralalix.android.model.FilterType
import com.dralalix.android.screens.search.SearchEvents
import com.dralalix.android.screens.search.SearchModel
import com.dralalix.android.screens.search.emptySearchFilter
import com.dralalix.extensions.view.inflate
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.onTextChanged
import com.dralalix.extensions.view.string
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.ui.rx.clickEvent
import com.dralalix.ui.views.AutoHideTextView
import com.dralalix.ui.views.FocusableEditText
import com.dralalix.utils.bg
import com.wefika.flowlayout.FlowLayout
import java.util.Locale
import kotlin.properties.Delegates
import rx.subjects.PublishSubject

class SearchView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), SearchEvents {

    /**
     * Emits when the user hides the hint panel through the hide button in setupTips.
     */
    override val showHints: PublishSubject<Unit> = PublishSubject.create()
    /**
     * Delegates.notNull throws IllegalStateException if this is read before show() assigns it, and
     * every click handler below reads it.
     */
    internal var searchModel: SearchModel by Delegates.notNull()
    /**
     * The tips are shown one at a time by setupTips and wrap back to the first after the last.
     */
    private val tipList = context.resources.getStringArray(R.array.search_tips)
    /**
     * Each of the five category streams emits the filter paired with FilterType.Excluded, after
     * merging the pending field text into it.
     */
    override val goToProfileFilter = clickEvent(R.id.searchProfileItem).map {
        addTermFromEditTextToFilter()
        Pair(searchModel.searchFilter, FilterType.Excluded)
    }
    override val goToCountryFilter = clickEvent(R.id.searchCountryItem).map {
        addTermFromEditTextToFilter()
        Pair(searchModel.searchFilter, FilterType.Excluded)
    }

    override val goToChannelFilter = clickEvent(R.id.searchChannelItem).map {
        addTermFromEditTextToFilter()
        Pair(searchModel.searchFilter, FilterType.Excluded)
    }

    override val goToLanguageFilter = clickEvent(R.id.searchLanguageItem).map {
        addTermFromEditTextToFilter()
        Pair(searchModel.searchFilter, FilterType.Excluded)
    }

    override val goToSourceFilter = clickEvent(R.id.searchSourceItem).map {
        addTermFromEditTextToFilter()
        Pair(searchModel.searchFilter, FilterType.Excluded)
    }

    /**
     * Hides the soft keyboard before emitting, so the next screen does not open with the keyboard
     * still up.
     */
    override val goToArticles = clickEvent(R.id.fab).map {
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<FocusableEditText>(R.id.toolbarSearch).windowToken, 0)
        addTermFromEditTextToFilter()
        searchModel.searchFilter
    }

    override val goToDateFilter = clickEvent(R.id.searchDateItem).map {
        addTermFromEditTextToFilter()
        searchModel.searchFilter
    }

    /**
     * Runs on every edit of the search field. While the field is non-empty, it shows the add
     * button and re-registers its click handler so the handler captures the latest text.
     */
    val textChanged: (String) -> Unit = {
        if (it.isNotEmpty()) {
            findViewById<ImageView>(R.id.toolbarAdd).onClick {
                val terms = searchModel.searchFilter.terms
                // Terms are compared after trimEnd, so "cat " and "cat" count as the same term.
                if (it.trimEnd() !in terms) {
                    addTermView(it.trimEnd(), true)
                    searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.copy(terms = searchModel.searchFilter.terms + it.trimEnd()))
                    setupToolbar()
                    // The FAB is faded in only when it was hidden, which is the case when the
                    // filter was empty before this first term.
                    val showAlphaAnimation = findViewById<FloatingActionButton>(R.id.fab).visibility == View.GONE
                    if (showAlphaAnimation) {
                        findViewById<FloatingActionButton>(R.id.fab).alpha = 0f
                        findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
                        findViewById<FloatingActionButton>(R.id.fab).animate().setDuration(300).alpha(1f).start()
                    }
                }
                // Clearing the field triggers this lambda again with empty text, which hides the
                // add button.
                findViewById<FocusableEditText>(R.id.toolbarSearch).setText("")
            }
            findViewById<ImageView>(R.id.toolbarAdd).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.toolbarAdd).visibility = View.GONE
        }
    }

    /**
     * Rebuilds the whole screen from a model. Term chips are added without animation, and the FAB
     * is shown only for a non-empty filter.
     */
    fun show(searchModel: SearchModel) {
        this.searchModel = searchModel
        setupToolbar()

        if (searchModel.searchFilter.isEmpty()) findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE else findViewById<FloatingActionButton>(R.id.fab).visibility = View.VISIBLE
        bind(searchModel.showHints) {
            if (it) findViewById<LinearLayout>(R.id.dateHintLayout).visibility = View.VISIBLE else findViewById<LinearLayout>(R.id.dateHintLayout).visibility = View.GONE
        }
        // With layout transitions removed, the chips and texts filled in below appear at once
        // instead of animating one by one.
        findViewById<LinearLayout>(R.id.searchTermAnimationLayout).layoutTransition = null
        findViewById<FlowLayout>(R.id.searchTermsLayout).layoutTransition = null
        find(R.id.searchProfileTextExcluded).text = searchModel.searchFilter.profile.excluded.map { it.name }.joinToString(", ")
        find(R.id.searchProfileTextIncluded).text = searchModel.searchFilter.profile.included.map { it.name }.joinToString(", ")
        find(R.id.searchCountryTextExcluded).text = searchModel.searchFilter.country.excluded.map { it.data.name }.joinToString(", ")
        find(R.id.searchCountryTextIncluded).text = searchModel.searchFilter.country.included.map { it.data.name }.joinToString(", ")
        find(R.id.searchChannelTextExcluded).text = searchModel.searchFilter.channel.excluded.map { it.data.name }.joinToString(", ")
        find(R.id.searchChannelTextIncluded).text = searchModel.searchFilter.channel.included.map { it.data.name }.joinToString(", ")
        find(R.id.searchLanguageTextExcluded).text = searchModel.searchFilter.language.excluded.map { it.data.name }.joinToString(", ")
        find(R.id.searchLanguageTextIncluded).text = searchModel.searchFilter.language.included.map { it.data.name }.joinToString(", ")
        find(R.id.searchSourceTextExcluded).text = searchModel.searchFilter.source.excluded.map { it.data.name }.joinToString(", ")
        find(R.id.searchSourceTextIncluded).text = searchModel.searchFilter.source.included.map { it.data.name }.joinToString(", ")
        searchModel.searchFilter.terms.forEach { addTermView(it, false) }

        // Only a DateTimeValue.Date bound is formatted. Any other value shows the "not selected"
        // label.
        findViewById<TextView>(R.id.searchDateTextFrom).text = searchModel.searchFilter.date.let {
            when (it.from){
                is DateTimeValue.Date -> "${string(R.string.from)}: ${getFormatted(it.from)}"
                else -> "${string(R.string.from)}: ${string(R.string.not_selected)}"
            }
        }

        findViewById<TextView>(R.id.searchDateTextTo).text = searchModel.searchFilter.date.let {
            when (it.to){
                is DateTimeValue.Date -> "${string(R.string.to)}: ${getFormatted(it.to)}"
                else -> "${string(R.string.to)}: ${string(R.string.not_selected)}"
            }
        }
    }

    /**
     * Throws ClassCastException if the id does not resolve to an AutoHideTextView.
     */
    private fun find(id: Int) = findViewById<View>(id) as AutoHideTextView

    /**
     * Formats with the device's default locale, so month names follow the system language.
     */
    private fun getFormatted(start: DateTimeValue.Date) = start.date.format("DD MMMM, YYYY", Locale.getDefault())

    /**
     * Tips are set up once per inflation, and a screen-view hit is sent to the analytics tracker
     * at the same time.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        setupTips()
        tracker.setScreenName("New Filter")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        onTextChanged(R.id.toolbarSearch, textChanged)
        // Scrolls the content back to the top when the field gains focus, keeping the field area
        // in view.
        findViewById<FocusableEditText>(R.id.toolbarSearch).setOnFocusChangeListener { _, b -> if (b) findViewById<NestedScrollView>(R.id.scroll).scrollTo(0, 0) }
        findViewById<FocusableEditText>(R.id.toolbarSearch).setOnEditorActionListener { _, i, k ->
            if((k != null && k.keyCode == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_DONE) {
                // Reuses the add button's click handler, so Enter follows the same path as tapping
                // add, including the duplicate check.
                if (findViewById<FocusableEditText>(R.id.toolbarSearch).text.isNotEmpty()) findViewById<ImageView>(R.id.toolbarAdd).performClick()
                val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(findViewById<FocusableEditText>(R.id.toolbarSearch).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                findViewById<FocusableEditText>(R.id.toolbarSearch).clearFocus()
            }
            false
        }
    }

    /**
     * Appends the field's text, trimmed at the end, to the filter without touching the chips or
     * clearing the field. The emptiness check runs on the untrimmed text, and there is no test for
     * whether the term is already present.
     */
    fun addTermFromEditTextToFilter() {
        val term = findViewById<FocusableEditText>(R.id.toolbarSearch).text.toString()
        if(term.isNotEmpty()) {
            searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.copy(
                    terms = searchModel.searchFilter.terms + term.trimEnd() ))
        }
    }

    /**
     * Inflates one chip for a term and shows the terms card. When animate is true, the card and
     * chip fade in. The chip's handlers then keep searchModel in step with what the chip shows.
     */
    internal fun addTermView(searchTerm: String, animate: Boolean) {
        val termView = findViewById<FlowLayout>(R.id.searchTermsLayout).inflate(R.layout.search_term_item)
        termView.findViewById<TextView>(R.id.searchTermTitle).text = searchTerm
        if(animate) findViewById<LinearLayout>(R.id.searchTermsCard).animate().withStartAction { findViewById<LinearLayout>(R.id.searchTermsCard).visibility = View.VISIBLE }.alpha(1f).setDuration(200).start() else {
            findViewById<LinearLayout>(R.id.searchTermsCard).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.searchTermsCard).alpha = 1f
        }
        findViewById<FlowLayout>(R.id.searchTermsLayout).apply {
            if(animate) {
                termView.alpha = 0f
                termView.animate().alpha(1f).setDuration(100).start()
            }
            addView(termView)
        }
        // Tapping a term puts it into the search field and replaces it with the text being edited
        termView.findViewById<TextView>(R.id.searchTermTitle).onClick {
            // With several terms: if terms are ["a","b"], the field holds "c" and the user taps
            // chip "a", then the field becomes "a", the chip shows "c" and the terms become
            // ["b","c"]. With an empty field, the tapped text is used for both, and the list stays
            // the same.
            if(searchModel.searchFilter.terms.size > 1) {
                val textView = termView.findViewById<TextView>(R.id.searchTermTitle).text
                val term = findViewById<FocusableEditText>(R.id.toolbarSearch).text.toString().let { if(it.isEmpty()) textView else it }
                findViewById<FocusableEditText>(R.id.toolbarSearch).setText(textView)
                if(term !in searchModel.searchFilter.terms) {
                    termView.findViewById<TextView>(R.id.searchTermTitle).text = term
                    searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.copy(
                            terms = (searchModel.searchFilter.terms.filter { it != textView } + term.toString().trimEnd()).distinct()))
                } else searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.let { it.copy(
                        terms = (searchModel.searchFilter.terms + term.toString().trimEnd()).distinct()) })
            } else {
                // With one or no terms, the chip's text is swapped with the field's text without
                // checking whether the field text is already a term.
                val textView = termView.findViewById<TextView>(R.id.searchTermTitle).text
                val term = findViewById<FocusableEditText>(R.id.toolbarSearch).text.toString().let { if(it.isEmpty()) textView else it }
                findViewById<FocusableEditText>(R.id.toolbarSearch).setText(textView)
                termView.findViewById<TextView>(R.id.searchTermTitle).text = term
                searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.copy(
                        terms = (searchModel.searchFilter.terms.filter { it != textView } + term.toString().trimEnd()).distinct()))
            }
            // Moves the cursor to the end of the text just placed in the field.
            findViewById<FocusableEditText>(R.id.toolbarSearch).setSelection(findViewById<FocusableEditText>(R.id.toolbarSearch).text.length)
            searchModel.searchFilter.terms.bg("terms")
        }
        termView.findViewById<ImageView>(R.id.searchTermRemove).onClick {
            findViewById<FlowLayout>(R.id.searchTermsLayout).removeView(termView)
            // Removes the term by the text this view shows, which a swap may have changed.
            val shown = termView.findViewById<TextView>(R.id.searchTermTitle).text.toString().trimEnd()
            searchModel = searchModel.copy(searchFilter = searchModel.searchFilter.copy(terms = searchModel.searchFilter.terms.filter { it != shown }))
            // The card is hidden only once the last chip is gone. The toolbar menu and FAB are
            // reset only if the whole filter, not just the terms, is empty.
            if (findViewById<FlowLayout>(R.id.searchTermsLayout).childCount == 0) {
                findViewById<LinearLayout>(R.id.searchTermsCard).visibility = View.GONE
                if(searchModel.searchFilter.isEmpty()) {
                    setupToolbar()
                    findViewById<FloatingActionButton>(R.id.fab).animate().setDuration(300).alpha(0f).withEndAction { findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE }.start()
                }
                findViewById<LinearLayout>(R.id.searchTermsCard).animate().setDuration(200).alpha(0f).withEndAction { findViewById<LinearLayout>(R.id.searchTermsCard).visibility = View.GONE }.start()
            }
        }
    }

    /**
     * The first tip is shown right away, so an empty tip array would make next() throw
     * NoSuchElementException here.
     */
    private fun setupTips() {
        var tipIterator = tipList.iterator()
        findViewById<TextView>(R.id.searchTip).text = Html.fromHtml(tipIterator.next())
        findViewById<TextView>(R.id.searchNext).onClick {
            when {
                // Restarts the iterator when it runs out, so "next" cycles through the tips
                // endlessly.
                !tipIterator.hasNext() -> {
                    tipIterator = tipList.iterator(); }
            }
            findViewById<TextView>(R.id.searchTip).text = Html.fromHtml(tipIterator.next().bg("String"))
        }
        // Hides the hint panel and signals showHints.
        findViewById<TextView>(R.id.searchHide).onClick {
            findViewById<LinearLayout>(R.id.dateHintLayout).visibility = View.GONE
            showHints()
        }
    }

    /**
     * Chooses the toolbar menu from the filter state: help only when the filter is empty, and help
     * plus reset otherwise. Call it again after the filter changes between empty and non-empty.
     */
    internal fun setupToolbar() = toolbar {
        setTitle(context.getString(R.string.search))
        if(searchModel.searchFilter.isEmpty()) {
            actions(R.menu.search_with_hint) {
                on(R.id.help) {
                    findViewById<LinearLayout>(R.id.dateHintLayout).visibility = View.VISIBLE
                }
            }
        } else {
            actions(R.menu.search_menu_with_hint) {
                on(R.id.help) {
                    findViewById<LinearLayout>(R.id.dateHintLayout).visibility = View.VISIBLE
                }
                // Reset goes through show() with emptySearchFilter, which also switches the
                // toolbar back to the help-only menu and hides the FAB. The existing chips are
                // then removed here, because show() only adds chips.
                on(R.id.reset) { _ ->
                    show(searchModel.copy(searchFilter = emptySearchFilter))
                    findViewById<LinearLayout>(R.id.searchTermsCard).animate().setDuration(200).alpha(0f).withEndAction { findViewById<LinearLayout>(R.id.searchTermsCard).visibility = View.GONE }.start()
                    findViewById<FlowLayout>(R.id.searchTermsLayout).removeAllViews()
                }
            }
        }
    }
}
