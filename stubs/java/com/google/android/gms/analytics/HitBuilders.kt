// Stand-in for Google Analytics' HitBuilders: the screen-view builder the views call.
package com.google.android.gms.analytics

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("type" to "screenview")
    }
}
