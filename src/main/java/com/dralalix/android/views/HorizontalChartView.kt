/*
 * Draws a ranked list from ChartData as a horizontal bar chart with a caption. onFinishInflate
 * styles the chart once after inflation. setData then fills it with up to ten items, labelled by
 * name and sized by article count.
 */
package com.dralalix.android.views

import android.content.Context
import android.util.AttributeSet
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler
import com.dralalix.android.R
import com.dralalix.android.model.ChartData

class HorizontalChartView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Looked up by id on each access rather than cached.
     */
    private val chartHorizontal: HorizontalBarChart
        get() = findViewById(R.id.chartHorizontal)

    override fun onFinishInflate() {
        super.onFinishInflate()

        chartHorizontal.getPaint(7).color = ContextCompat.getColor(context, R.color.secondary_color)

        // Touch, drag, scale and pinch are all switched off, so the chart only displays.
        with(chartHorizontal) {
            legend.isEnabled = false

            setDrawBarShadow(false)
            setDrawValueAboveBar(true)
            gravity = Gravity.LEFT

            isTouchEnabled = false
            isDragEnabled = false
            setDescriptionTextSize(12.0f)
            isScaleEnabled = false
            setDescriptionPosition(0.0f, 0.0f)
            setPinchZoom(false)
            setDrawGridBackground(false)
        }

        // Both value axes are hidden, leaving the category labels and the values drawn above the
        // bars.
        chartHorizontal.axisRight.isEnabled = false
        chartHorizontal.axisLeft.isEnabled = false

        with(chartHorizontal.xAxis) {
            isEnabled = true

            setPadding(16, 0, 0, 0)
            setDrawAxisLine(false)
            setDrawGridLines(false)
            spaceBetweenLabels = 20
            textSize = 12.0f
            position = XAxis.XAxisPosition.BOTTOM
            setDrawLimitLinesBehindData(true)
        }

        chartHorizontal.legend.isEnabled = false

    }

    fun setData(chartData: ChartData, animate: Boolean) {

        val yVals = ArrayList<BarEntry>()
        val xVals = ArrayList<String>()
        // Caps the number of bars: 12 items give 10, 6 give 4, and 3 give 3.
        val upperXRange = when {
            chartData.data.size >= 10 -> 10
            chartData.data.size in 4..9 -> 4
            else -> chartData.data.size
        }

        // With no data, the method returns before touching the chart, so it keeps its previous
        // content.
        if ( chartData.data.size == 0 ) return

        // Walks the chosen items backwards. With four bars, i=0 takes data[3] and i=3 takes
        // data[0], so the first item gets the highest index.
        for (i in 0..upperXRange-1) {
            val name = chartData.data[upperXRange-1-i].name.let {
                // Names longer than 30 characters become their first 31 characters plus an
                // ellipsis.
                if (it.length > 30) "${it.slice(0..30)}..." else it
            }
            xVals.add(name)
            yVals.add(BarEntry(chartData.data[upperXRange-1-i].articleCount.toFloat(), i))
        }

        val description = findViewById<TextView>(R.id.chartDescription)
        // The caption receives the bar count and the chart's name.
        description.text = context.getString(R.string.top, upperXRange, chartData.name)

        val set1 = BarDataSet(yVals, "")
        val dataSets = ArrayList<BarDataSet>()

        dataSets.add(set1)
        set1.color = ContextCompat.getColor(context, R.color.bleu_de_france)

        val data = BarData(xVals, dataSets)

        data.setValueTextSize(10.0f)

        // Prints values as whole numbers and drops any fraction, so 3.7 shows as 3.
        data.setValueFormatter(object : ValueFormatter {
            override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String =
                    "${value.toInt()}"
        })

        // Animates the bars along the value axis over 1000 ms, only when asked.
        if ( animate ) {
            chartHorizontal.animateY(1000)
        }
        chartHorizontal.data = data
    }
}
