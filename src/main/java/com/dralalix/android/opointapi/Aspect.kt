/*
 * Pairs an aspect name with the list of its aspect parts.
 */
package com.dralalix.android.opointapi

data class Aspect(
        val name: String,
        val aspectpart: List<AspectPartResponse>
)
