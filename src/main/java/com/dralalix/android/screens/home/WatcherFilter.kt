/*
 * Ties a Filter to a watch id. Equality and hashing use only the filter, so equals also returns
 * true for a bare matching Filter.
 */
package com.dralalix.android.screens.home

import com.dralalix.android.model.Filter

class WatcherFilter(
  val filter: Filter,
  val watchId: Long
) {
  override fun equals(other: Any?): Boolean {
    return when (other) {
      is Filter -> other == this.filter
      is WatcherFilter -> other.filter == this.filter
      else -> super.equals(other)
    }
  }

  override fun hashCode(): Int {
    return filter.hashCode()
  }
}
