/*
 * Wraps a list of Aspect values, each carrying its own parts.
 */
package com.dralalix.android.opointapi

data class AspectSetResponse(
        val aspect: List<Aspect>
)
