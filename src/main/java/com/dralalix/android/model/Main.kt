/*
 * Groups five Long counters into one immutable data class compared by value.
 */
package com.dralalix.android.model

data class Main(
    val header: Long,
    val matches: Long,
    val quotes: Long,
    val summary: Long,
    val text: Long
)
