// Stand-in for Google Analytics' Tracker: keeps the screen name and the hits sent, sends nothing.
package com.google.android.gms.analytics

class Tracker(val configResId: Int) {
    var screenName: String? = null
        private set
    val hits = mutableListOf<Map<String, String>>()

    fun setScreenName(name: String?) {
        screenName = name
    }

    fun send(hit: Map<String, String>) {
        hits += hit + ("screen" to (screenName ?: ""))
    }
}
