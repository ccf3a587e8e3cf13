/*
 * Pairs a list of DocumentCharts with one AspectSetResponse; neither field is nullable.
 */
package com.dralalix.android.opointapi

data class SearchChartsResult(
        val document: List<DocumentCharts>,
        val aspectset: AspectSetResponse
)
