// Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves:
// an analytics service. It keeps the hits each tracker is given and sends nothing.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor(val context: Context) {
    fun newTracker(configResId: Int): Tracker = Tracker(configResId)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics = GoogleAnalytics(context.applicationContext ?: context)
    }
}
