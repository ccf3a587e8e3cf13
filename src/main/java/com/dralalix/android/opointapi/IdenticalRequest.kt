package com.dralalix.android.opointapi

/**
 * Request for the identical results of an article.
 */
data class IdenticalRequest(val inherit: Long)
