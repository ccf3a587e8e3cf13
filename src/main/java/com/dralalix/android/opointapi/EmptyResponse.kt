package com.dralalix.android.opointapi

/**
 * Stands for a response without content.
 */
object EmptyResponse
