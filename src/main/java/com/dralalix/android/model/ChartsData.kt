/*
 * Pairs a map of Long keys to Int values with chart entries.
 */
package com.dralalix.android.model

data class ChartsData (
        val dateMap : HashMap<Long,Int>,
        val horizontalLineChartData : List<ChartData>
)
