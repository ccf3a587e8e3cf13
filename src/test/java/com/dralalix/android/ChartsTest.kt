/*
 * Checks the charts screen reached from a profile's article list, and the conversion of document
 * times into per-day counts. The first test drives the app against the test server; the second
 * calls toChartsData directly with fixed timestamps.
 */
package com.dralalix.android

import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import com.dralalix.android.logic.toChartsData
import com.dralalix.android.opointapi.AspectSetResponse
import com.dralalix.android.opointapi.DocumentCharts
import com.dralalix.android.opointapi.SearchChartsResponse
import com.dralalix.android.opointapi.SearchChartsResult
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.ChartsView
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import org.intelligentsia.hirondelle.date4j.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class ChartsTest {
    @Test
    fun chartsShowArticlesPerDayAndEachAspect() {
        val activity = home()
        activity.clickText("Oil and gas")
        val menu = activity.findViewById<Toolbar>(R.id.toolBar).menu
        // The charts item is added to the menu after the list loads, so the test waits for it
        // before performing it.
        waitUntil { activity.screen is ArticlesView && menu.findItem(R.id.charts) != null }
        menu.performIdentifierAction(R.id.charts, 0)
        waitUntil { activity.screen is ChartsView && activity.findViewById<LineChart>(R.id.lineChart).data != null }
        val perDay = activity.findViewById<LineChart>(R.id.lineChart).data.dataSets[0].yVals.map { it.`val`.toInt() }
        // The oil articles fall on 4 to 7 days, depending on the hour the test runs.
        assertTrue(perDay.size >= 4 && perDay.all { it > 0 })
        val pages = activity.findViewById<ViewPager>(R.id.chartsViewPager)
        // Four pages are expected; the page tagged 0 holds a horizontal bar chart with four bars.
        assertEquals(4, pages.adapter!!.count)
        val sources = pages.findViewWithTag<android.view.View>(0).findViewById<HorizontalBarChart>(R.id.chartHorizontal).data
        val bars = sources.dataSets[0].yVals.map { it.`val`.toInt() }
        assertEquals(4, bars.size)
        // The data set's formatted value at index 3 must equal the largest bar as text.
        assertEquals(bars.maxOrNull().toString(), sources.dataSets[0].formattedValue(3))
        activity.onBackPressed()
        waitUntil { activity.screen is ArticlesView }
    }

    @Test
    fun documentsAreCountedByTheirDay() {
        // day is local midnight of the date in seconds. Offsets 3600 and 80000 stay below 86400
        // and fall on that day, while 90000 falls on the next, so the sorted counts are 2 then 1.
        val day = DateTime.forDateOnly(2026, 3, 1).getMilliseconds(TimeZone.getDefault()) / 1000
        val charts = toChartsData(SearchChartsResponse(SearchChartsResult(
            listOf(day + 3600, day + 80000, day + 90000).map { DocumentCharts(it) }, AspectSetResponse(emptyList()))))
        assertEquals(listOf(2, 1), charts.dateMap.toSortedMap().values.toList())
    }
}
