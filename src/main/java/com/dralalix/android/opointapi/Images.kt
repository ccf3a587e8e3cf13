package com.dralalix.android.opointapi

/**
 * The collection of the article images
 */
data class Images(val articleimage: List<Image>)
