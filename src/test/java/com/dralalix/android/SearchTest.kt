package com.dralalix.android

import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.CountryFilterView
import com.dralalix.android.views.DateFilterView
import com.dralalix.android.views.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SearchTest {
    private fun search(): OpointActivity {
        signIn()
        val activity = start()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is SearchView }
        return activity
    }

    private fun OpointActivity.listed(): List<String> = findViewById<RecyclerView?>(R.id.filterRecyclerView)?.let { texts(it) }.orEmpty()

    @Test
    fun termsAndAFilterFindTheirArticles() {
        val activity = search()
        activity.findViewById<EditText>(R.id.toolbarSearch).setText("wind")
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
        assertFalse(texts(activity.screen).any { it.startsWith("Tuulivoima") })
    }

    private fun OpointActivity.pick(item: Int, entry: String, type: String = "") {
        findViewById<android.view.View>(item).performClick()
        if (type.isNotEmpty()) waitUntil { listed().isNotEmpty() }.also { findViewById<EditText>(R.id.toolbarSearch).setText(type) }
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
        assertTrue(activity.findViewById<android.view.View>(R.id.dateHintLayout).isShown)
        activity.findViewById<android.view.View>(R.id.pickDateGotIt).performClick()
        (activity.screen as DateFilterView).dateFromListener.onDateSet(null, 2026, 10, 2)
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        assertTrue(texts(activity.screen).any { it.endsWith("02 November, 2026") })
        activity.findViewById<android.view.View>(R.id.searchDateItem).performClick()
        waitUntil { activity.screen is DateFilterView }
        assertFalse(activity.findViewById<android.view.View>(R.id.dateHintLayout).isShown)
    }

    @Test
    fun listsPageOnAndEntriesAreIncludedOrExcluded() {
        val activity = search()
        activity.findViewById<android.view.View>(R.id.searchCountryItem).performClick()
        waitUntil { activity.screen is CountryFilterView && activity.listed().isNotEmpty() }
        val list = activity.findViewById<RecyclerView>(R.id.filterRecyclerView)
        assertEquals(20, list.adapter!!.itemCount)
        list.scrollToPosition(19)
        waitUntil { list.adapter!!.itemCount == 25 }
        list.scrollToPosition(0)
        activity.findViewById<android.view.View>(R.id.pin).performClick()
        activity.clickText("Sweden")
        activity.findViewById<android.view.View>(R.id.pin).performClick()
        activity.clickText("Norway")
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        assertEquals("Sweden", activity.findViewById<TextView>(R.id.searchCountryTextExcluded).text.toString())
        assertEquals("Norway", activity.findViewById<TextView>(R.id.searchCountryTextIncluded).text.toString())
    }
}
