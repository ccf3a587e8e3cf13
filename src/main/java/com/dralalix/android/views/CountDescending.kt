/*
 * Sorts Pair<String, Int> items by their Int value, largest first.
 */
package com.dralalix.android.views

import kotlin.comparisons.compareValues
import kotlin.Pair

class CountDescending<T> : Comparator<T> {
    /**
     * Swapping a and b reverses the order: for (x,5) and (y,2), compareValues(2,5) is negative, so
     * (x,5) comes first.
     */
    override fun compare(a: T, b: T): Int =
                compareValues(
                        (b as Pair<String, Int>).second,
                        (a as Pair<String, Int>).second)
}
