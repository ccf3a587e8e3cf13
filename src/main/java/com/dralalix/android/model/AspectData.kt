package com.dralalix.android.model

/**
 * Holds a named aspect and its article count, grouped into ChartData.
 */
data class AspectData( val articleCount: Int,
                      val name: String)
