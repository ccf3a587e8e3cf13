/*
 * Sets up process-wide state at startup: it stores the application as appContext and builds the
 * analytics tracker before any activity runs, and it installs MultiDex once the base context is
 * attached.
 */
package com.dralalix.android

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.google.android.gms.analytics.GoogleAnalytics
import com.dralalix.android.config.appContext
import com.dralalix.android.config.tracker
import com.dralalix.utils.bg

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        appContext = this
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker)
        this.bg("Build config debug${BuildConfig.DEBUG}")

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

}
