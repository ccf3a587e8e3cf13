/*
 * Renders article statistics by subscribing to the chartsData stream of a ChartsModel and
 * switching among a loading overlay, a retry prompt and the loaded charts. A successful result
 * feeds a date-ordered line chart of counts and hands horizontal chart data to a paged adapter,
 * whose indicator is then attached to the pager. onFinishInflate attaches the adapter and the
 * placeholder text before show binds any data. Retry clicks emit on refresh, one of the events
 * this view exposes through ChartsEvents.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.flyco.pageindicator.indicator.RoundCornerIndicaor
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.ChartsData
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.utils.Actions
import com.pnikosis.materialishprogress.ProgressWheel

import common.extensions.formatedOnlyWithDate

import java.util.TimeZone

import opoint.screens.ChartsEvents
import opoint.screens.ChartsModel

import org.intelligentsia.hirondelle.date4j.DateTime

import rx.subjects.PublishSubject

/**
 * Show articles stats
 */
class ChartsView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), ChartsEvents {
    /**
     * Both subjects are exposed through ChartsEvents; in this view only refresh is emitted, from
     * the retry text, while goBack is never fed.
     */
    override val refresh = PublishSubject.create<Unit>()
    override val goBack = PublishSubject.create<Unit>()

    private val adapter = ChartsAdapter()
    /**
     * Set to false by the first Loading state, so that initial load leaves the overlay as inflated
     * and only later reloads reveal it and hide the retry text.
     */
    private var firstTime = true

    /**
     * Every getter calls findViewById on each access instead of caching, so these resolve only
     * once the layout has been inflated.
     */
    private val lineChart: LineChart get() = findViewById(R.id.lineChart) as LineChart
    private val chartsViewPager: ViewPager get() = findViewById(R.id.chartsViewPager) as ViewPager
    private val pagerIndicator: RoundCornerIndicaor get() = findViewById(R.id.pagerIndicator) as RoundCornerIndicaor
    private val loadingView: FrameLayout get() = findViewById(R.id.loading_view) as FrameLayout
    private val tryAgain: TextView get() = findViewById(R.id.tryAgain) as TextView
    private val progress: ProgressWheel get() = findViewById(R.id.progress) as ProgressWheel

    fun show(chartsModel: ChartsModel, title: String) {
        tracker.setScreenName("Statistics View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        toolbar().apply {
            this.title = title
            actions = Actions.empty
        }

        bind(chartsModel.chartsData) {
            when (it) {
                is Result.Success -> {
                    showLineChart(it.value)
                    adapter.addAll(it.value.horizontalLineChartData)

                    pagerIndicator.setViewPager(chartsViewPager)
                    // Only a success hides the overlay; a failure keeps it visible with the retry
                    // text in place of the progress wheel.
                    loadingView.visibility = View.INVISIBLE
                }
                is Result.Loading -> {
                    if (!firstTime) {
                        loadingView.visibility = View.VISIBLE

                        tryAgain.visibility = View.INVISIBLE
                    }
                    firstTime = false
                }
                is Result.Failure -> {
                    progress.visibility = View.INVISIBLE
                    tryAgain.visibility = View.VISIBLE

                    // A new listener is registered on each failure; a click emits refresh and
                    // swaps the retry text back for the progress wheel while the reload runs.
                    tryAgain.onClick {
                        refresh()
                        tryAgain.visibility = View.INVISIBLE
                        progress.visibility = View.VISIBLE
                    }

                    // Replaces the loading placeholder text set in onFinishInflate.
                    lineChart.setNoDataText(context.getString(R.string.no_data_provided))
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        chartsViewPager.adapter = adapter
        lineChart.setNoDataText(context.getString(R.string.loading_statistic))
        lineChart.getPaint(Chart.PAINT_INFO).apply {
            color = ContextCompat.getColor(context, R.color.white_ripple)
        }
    }

    private fun showLineChart(chartsData: ChartsData) {
        val dateMap = chartsData.dateMap
        val keys = dateMap.keys
        // Sorting the instants ascending puts the points and the axis labels in the same order,
        // because both lists are built from this one sorted list.
        val values = keys.sorted()
        // Each entry holds the count as its value and its position in the sorted list as x index.
        // For a map {t2: 5, t1: 3} with t1 before t2, the entries are (3, 0) and (5, 1), and their
        // labels are t1's date then t2's. toInt drops any fractional part of a count.
        val entries = values.mapIndexed { index, instant -> Entry(dateMap[instant]!!.toInt().toFloat(), index) }
        val dataSet = LineDataSet(entries, context.getString(R.string.article_count))
        // Labels use the device's default time zone, so an instant near midnight can fall on a
        // different date on another device.
        val xAxes = values.map { DateTime.forInstant(it, TimeZone.getDefault()).formatedOnlyWithDate() }
        val lineData = LineData(xAxes, dataSet)
        dataSet.apply {
            lineWidth = 1.75f
            circleSize = 3f
            setDrawValues(false)
        }

        val legendColor = ContextCompat.getColor(context, R.color.white_ripple)
        val colorPrimary2 = ContextCompat.getColor(context, R.color.gray)

        dataSet.color = legendColor
        dataSet.setCircleColor(legendColor)
        dataSet.setHighLightColor(legendColor)
        // Shows point values as whole numbers, dropping any fraction.
        dataSet.valueFormatter = object : ValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String = entry.`val`.toInt().toString()
        }

        val legend = lineChart.legend
        legend.apply {
            this.isEnabled = true
            this.textColor = legendColor
            this.textSize = 12f
            this.position = Legend.LegendPosition.ABOVE_CHART_LEFT
        }

        lineChart.apply {
            data = lineData
            setDescription(context.getString(R.string.date))
            setDescriptionColor(legendColor)
            setDrawGridBackground(false)
            // Touch, drag, scaling and pinch zoom are all switched off, so the chart is static.
            setTouchEnabled(false)
            setDescriptionColor(legendColor)
            isDragEnabled = false
            setScaleEnabled(false)
            setDescriptionTextSize(12f)
            setPinchZoom(false)
        }

        val leftAxis = lineChart.axisLeft
        leftAxis.apply {
            isEnabled = true
            textColor = legendColor
            gridColor = colorPrimary2
            textSize = 12f
            setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
            axisLineColor = colorPrimary2
        }

        // With the right axis hidden, count labels appear only on the left, outside the plot area.
        lineChart.axisRight.isEnabled = false

        val xAxis = lineChart.xAxis
        xAxis.apply {
            isEnabled = true
            textSize = 12f
            offsetLeftAndRight(200)
            setDrawGridLines(false)
            textColor = legendColor
            axisLineColor = colorPrimary2
            position = XAxis.XAxisPosition.BOTTOM
        }

        // Animates both axes over 1000 ms each when the chart is drawn.
        lineChart.animateXY(1000, 1000)
    }
}
