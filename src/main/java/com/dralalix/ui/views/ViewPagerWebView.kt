/*
 * Tells whether the page can still scroll horizontally in a given direction, so
 * DisableTouchViewPager can let the page take swipes first.
 */
package com.dralalix.ui.views

import android.content.Context
import android.util.AttributeSet
import itemtouchhelperdemo.helper.VideoEnabledWebView

/**
 * WebView which blocks ViewPager swiping while it can scroll horizontally
 */
class ViewPagerWebView(context: Context, attrs: AttributeSet) : VideoEnabledWebView(context, attrs) {

    fun canScrollHor(direction: Int): Boolean {
        val offset = computeHorizontalScrollOffset()
        val range = computeHorizontalScrollRange() - computeHorizontalScrollExtent()
        if (range == 0) return false
        return if (direction < 0) {
            offset > 0
        } else {
            // With a range of 500, offsets 0 to 498 report scrollable, so 499 already counts as
            // the right edge.
            offset < range - 1
        }
    }
}
