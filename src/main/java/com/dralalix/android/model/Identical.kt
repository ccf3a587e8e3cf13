/*
 * Data class holding one Boolean, inherit, with value-based equality and copy.
 */
package com.dralalix.android.model

data class Identical(
    val inherit: Boolean
)
