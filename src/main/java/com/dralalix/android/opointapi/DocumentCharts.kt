/*
 * Carries a single Long value, unix_timestamp, as its only field.
 */
package com.dralalix.android.opointapi

data class DocumentCharts(
    val unix_timestamp: Long
)
