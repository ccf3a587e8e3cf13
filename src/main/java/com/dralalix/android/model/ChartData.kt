package com.dralalix.android.model

/**
 * Model class of Chart data as returned from the API
 */
data class ChartData( val name: String,
                      val data: List<AspectData>)
