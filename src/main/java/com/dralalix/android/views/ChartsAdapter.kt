/*
 * A ViewPager adapter that shows one HorizontalChartView page for each entry in chartsData. Pages
 * are inflated when the pager asks for them and removed when it discards them. addAll replaces the
 * whole list and notifies the pager.
 */
package com.dralalix.android.views

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.dralalix.android.R
import com.dralalix.android.model.ChartData
import com.dralalix.extensions.view.inflate

class ChartsAdapter : PagerAdapter() {
    var chartsData: ArrayList<ChartData> = arrayListOf()

    override fun isViewFromObject(view: View, anyObject: Any): Boolean {
        // instantiateItem returns the page view itself, so the pager's key object is compared
        // directly with the view; a key that is not a LinearLayout throws ClassCastException.
        return view == anyObject as LinearLayout
    }

    fun addAll(chartsData: List<ChartData>) {
        this.chartsData.clear()
        this.chartsData.addAll(chartsData)
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = container.inflate(R.layout.charts_view_page) as HorizontalChartView
        // Only the page at position 0 gets true for the second setData argument.
        view.setData(chartsData[position], position == 0)
        view.tag = position
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        val viewPager = container as ViewPager
        viewPager.removeView(view as View)
    }

    // One page a chart
    override fun getCount() = chartsData.size
}
