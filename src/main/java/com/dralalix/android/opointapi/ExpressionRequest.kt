package com.dralalix.android.opointapi

/**
 * The object that we are sending to the opoint server
 */
data class ExpressionRequest(
        val lineMode: String,
        val searchline: List<FilterRequest>)
