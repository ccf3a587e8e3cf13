/*
 * Wraps a Backstack so Gson can write and read it as one JSON object.
 */
package com.dralalix.backstack

import com.dralalix.android.screens.Backstack

data class BackstackJson(val backstack: Backstack)
