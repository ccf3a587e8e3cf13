/*
 * Immutable value holding five Long fields; equality and copy cover all five.
 */
package com.dralalix.android.opointapi

data class MainRequest(val header: Long, val matches: Long, val quotes: Long, val summary: Long, val text: Long)
