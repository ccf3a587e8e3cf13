package com.dralalix.android

import apiserver.ApiServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the app's tests under Robolectric with the API stand-in started once for the whole JVM and
 * the app's server setting pointing at it, before any test builds the app.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            System.setProperty("api.server", ApiServer().start().url)
        }
    }
}

/** Runs the main looper until the condition holds, while the io threads answer. */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
