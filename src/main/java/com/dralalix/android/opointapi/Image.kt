package com.dralalix.android.opointapi

/**
 * A single article image; the url may be null.
 */
data class Image(val url: String?)
