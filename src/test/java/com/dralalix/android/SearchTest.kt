/*
 * Exercises the search screen. search() signs in, starts the activity and opens SearchView through
 * the floating button. The tests cover editing terms in the toolbar field, each filter screen
 * returning its choice, the date range and its reset, and charts counted from the listed articles.
 * They also cover paged filter lists and included versus excluded entries. The helpers listed,
 * pick, pickRange and pullToRefresh read filter lists, drive a filter screen through to a choice,
 * set both date pickers and force a list refresh.
 */
package com.dralalix.android

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.ChartsView
import com.dralalix.android.views.CountryFilterView
import com.dralalix.android.views.DateFilterView
import com.dralalix.android.views.SearchView
import com.github.mikephil.charting.charts.LineChart
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.intelligentsia.hirondelle.date4j.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class SearchTest {
    private fun search(): OpointActivity {
        signIn()
        val activity = start()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is SearchView }
        return activity
    }

    /**
     * findViewById is read as nullable, so screens without a filter list give an empty list. That
     * lets waits run safely while screens change.
     */
    private fun OpointActivity.listed(): List<String> = findViewById<RecyclerView?>(R.id.filterRecyclerView)?.let { texts(it) }.orEmpty()

    @Test
    fun aTappedTermSwapsWithTheTypedOneAndDoneOnAnEmptyFieldAddsNone() {
        val activity = search()
        val field = activity.findViewById<EditText>(R.id.toolbarSearch)
        field.setText("sol")
        // Clearing the field and pressing Done must add no term; the final check that only gas is
        // left bears this out.
        field.setText("")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        for (term in listOf("oil", "gas")) { field.setText(term); field.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        // "sun" is left typed in the field when the "oil" chip is tapped.
        field.setText("sun")
        activity.clickText("oil")
        // The tapped chip now reads "sun", and removing it removes that term.
        val chips = activity.findViewById<ViewGroup>(R.id.searchTermsLayout)
        (0 until chips.childCount).map { chips.getChildAt(it) }.single { texts(it) == listOf("sun") }
            .findViewById<android.view.View>(R.id.searchTermRemove).performClick()
        // oil was swapped for sun, and sun was then removed, so gas is the only term left.
        assertEquals(listOf("gas"), (activity.screen as SearchView).searchModel.searchFilter.terms)
    }

    @Test
    fun termsAndAFilterFindTheirArticles() {
        val activity = search()
        activity.findViewById<EditText>(R.id.toolbarSearch).setText("wind")
        // The add button takes the typed word "wind" as a search term.
        activity.findViewById<android.view.View>(R.id.toolbarAdd).performClick()
        activity.findViewById<android.view.View>(R.id.searchCountryItem).performClick()
        waitUntil { activity.screen is CountryFilterView && "Norway" in activity.listed() }
        activity.clickText("Norway")
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        assertTrue("Norway" in texts(activity.screen))
        assertTrue("wind" in texts(activity.screen))
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is ArticlesView && "Vindkraft: ny park i nord" in texts(activity.screen) }
        // The search must also leave out every article whose text starts with "Tuulivoima".
        assertFalse(texts(activity.screen).any { it.startsWith("Tuulivoima") })
    }

    /**
     * Opens a filter screen from its row on the search screen and checks the choice comes back.
     * With a type prefix it first waits for the list, refreshes it and types the prefix. It then
     * waits until the entry is listed and, when a prefix was typed, is the only entry, so "Os"
     * must narrow the sources to "Oslo TV" alone. Finally it taps the entry, goes back and waits
     * for the search screen to show it.
     */
    private fun OpointActivity.pick(item: Int, entry: String, type: String = "") {
        findViewById<android.view.View>(item).performClick()
        // The value of waitUntil is unused; the also blocks only chain the refresh and the typing
        // to run after the wait.
        if (type.isNotEmpty()) waitUntil { listed().isNotEmpty() }.also { pullToRefresh() }.also { findViewById<EditText>(R.id.toolbarSearch).setText(type) }
        waitUntil(seen = { screen.javaClass.simpleName + listed() }) { entry in listed() && (type.isEmpty() || listed().size == 1) }
        clickText(entry)
        onBackPressed()
        waitUntil { screen is SearchView && entry in texts(screen) }
    }

    @Test
    fun eachFilterScreenReturnsToSearchWithItsFilter() {
        val activity = search()
        activity.pick(R.id.searchChannelItem, "Television")
        activity.pick(R.id.searchLanguageItem, "English")
        activity.pick(R.id.searchSourceItem, "Oslo TV", type = "Os")
        activity.pick(R.id.searchProfileItem, "Wind power", type = "Wi")
        activity.findViewById<android.view.View>(R.id.searchDateItem).performClick()
        waitUntil { activity.screen is DateFilterView }
        // The date hint shows on the first visit; it is hidden on the second visit after Got it
        // was tapped.
        assertTrue(activity.findViewById<android.view.View>(R.id.dateHintLayout).isShown)
        activity.findViewById<android.view.View>(R.id.pickDateGotIt).performClick()
        // Expected labels are the two days formatted with date4j as a two-digit day, the full
        // month name and a four-digit year, in the default locale.
        val range = today().let { listOf(it.minusDays(40), it.minusDays(3)) }.map { it.format("DD MMMM, YYYY", Locale.getDefault()) }
        activity.pickRange(40, 3)
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        // Each chosen day must end one of the texts on the search screen.
        assertTrue(range.all { date -> texts(activity.screen).any { it.endsWith(date) } })
        activity.findViewById<android.view.View>(R.id.searchDateItem).performClick()
        waitUntil { activity.screen is DateFilterView }
        assertFalse(activity.findViewById<android.view.View>(R.id.dateHintLayout).isShown)
        // The toolbar's reset action clears the range, so after going back no text ends with
        // either day.
        activity.findViewById<Toolbar>(R.id.toolBar).menu.performIdentifierAction(R.id.reset, 0)
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        assertFalse(texts(activity.screen).any { text -> range.any { text.endsWith(it) } })
    }

    /**
     * Uses the default time zone, so the days counted here match the days the pickers show.
     */
    private fun today() = DateTime.today(TimeZone.getDefault())

    /** Taps the From and To rows of the Date screen and picks the days so many days ago in their pickers. */
    private fun OpointActivity.pickRange(fromDaysAgo: Int, toDaysAgo: Int) {
        listOf(Triple(R.id.filterDateFrom, "timeFrom", fromDaysAgo), Triple(R.id.filterDateTo, "timeTo", toDaysAgo)).forEach { (row, tag, daysAgo) ->
            findViewById<android.view.View>(row).performClick()
            ShadowLooper.idleMainLooper()
            // Each picker is found by the fragment tag its row opens it with, timeFrom or timeTo.
            val picker = fragmentManager.findFragmentByTag(tag) as DatePickerDialog
            val day = today().minusDays(daysAgo)
            // date4j months run from 1 and the picker's from 0, so March (3) is passed as 2.
            picker.onDayOfMonthSelected(day.year, day.month - 1, day.day)
            // The picker's OK button commits the picked day to the Date screen.
            picker.dialog.findViewById<android.view.View>(com.wdullaer.materialdatetimepicker.R.id.ok).performClick()
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Pulls the list of a filter screen to refresh and waits until the spinner stops. Robolectric
     * ends no view animation, so the listener that the spinner's end calls is called here.
     */
    private fun OpointActivity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The check passes once the screen's refresh handler sets isRefreshing back to false.
        waitUntil { !layout.isRefreshing }
    }

    @Test
    fun chartsOfADatedSearchCountTheListedArticles() {
        val activity = search()
        activity.findViewById<android.view.View>(R.id.searchDateItem).performClick()
        waitUntil { activity.screen is DateFilterView }
        activity.pickRange(7, 5)
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { (activity.screen as? ArticlesView)?.articleAdapter?.articles?.isNotEmpty() == true }
        // Articles are grouped by the start of their day, sorted by day and counted. For example,
        // 3 articles on the first day and 2 on the next give [3, 2].
        val perDay = (activity.screen as ArticlesView).articleAdapter.articles.groupBy { it.created.startOfDay }.toSortedMap().values.map { it.size }
        val menu = activity.findViewById<Toolbar>(R.id.toolBar).menu
        waitUntil { menu.findItem(R.id.charts) != null }
        menu.performIdentifierAction(R.id.charts, 0)
        waitUntil { activity.screen is ChartsView && activity.findViewById<LineChart>(R.id.lineChart).data != null }
        // The first data set's y values, cut to Int, must equal the per-day counts in date order.
        assertEquals(perDay, activity.findViewById<LineChart>(R.id.lineChart).data.dataSets[0].yVals.map { it.`val`.toInt() })
    }

    @Test
    fun listsPageOnAndEntriesAreIncludedOrExcluded() {
        val activity = search()
        activity.findViewById<android.view.View>(R.id.searchCountryItem).performClick()
        waitUntil { activity.screen is CountryFilterView && activity.listed().isNotEmpty() }
        val list = activity.findViewById<RecyclerView>(R.id.filterRecyclerView)
        // The country list shows its first 20 entries; scrolling to the last one loads more, up to
        // 25.
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollToPosition(19)
        waitUntil { list.adapter!!.itemCount == 25 }
        list.scrollToPosition(0)
        // After this tap on pin, tapped entries are excluded, so Sweden and Norway both become
        // excluded.
        activity.findViewById<android.view.View>(R.id.pin).performClick()
        activity.clickText("Sweden")
        activity.clickText("Norway")
        // Including an excluded entry moves it out of the excluded ones.
        activity.findViewById<android.view.View>(R.id.pin).performClick()
        activity.clickText("Norway")
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        assertEquals("Sweden", activity.findViewById<TextView>(R.id.searchCountryTextExcluded).text.toString())
        assertEquals("Norway", activity.findViewById<TextView>(R.id.searchCountryTextIncluded).text.toString())
    }
}
