/*
 * A ViewPager that lets a ViewPagerWebView take horizontal swipes while that view can still
 * scroll, and runs a callback when a page near the end is selected. infiniteAction installs a
 * single page-change listener that checks the adapter count and then calls every function added
 * through addOnPageSelected, in the order they were added.
 */
package com.dralalix.ui.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class DisableTouchViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    // let a horizontally scrollable web view consume the swipe before the pager does
    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        if (v is ViewPagerWebView) {
            return v.canScrollHor(-dx)
        }
        return super.canScroll(v, checkV, dx, x, y)
    }

    val pagerOffset = 4

    val actions = arrayListOf<(Int) -> Unit>()

    @Suppress("unused")
    fun addOnPageSelected(action: (Int) -> Unit) {
        this.actions.add(action)
    }

    fun infiniteAction(action: () -> Unit) {
        // Clearing first means a second call replaces the earlier action instead of stacking it,
        // but it also removes any listener attached elsewhere.
        clearOnPageChangeListeners()
        addOnPageChangeListener(object : OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                if (this@DisableTouchViewPager.adapter != null) {
                    val adapter = this@DisableTouchViewPager.adapter!!
                    // With 10 pages and pagerOffset 4, positions 7 to 9 fire the action and
                    // position 6 does not.
                    if (position > adapter.count - pagerOffset) {
                        action()
                    }
                }

                for (a in actions) {
                    a(position)
                }
            }

            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

}
