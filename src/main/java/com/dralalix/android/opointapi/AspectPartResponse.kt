/*
 * Pairs a mutable ArrayList of name strings with an integer freq.
 */
package com.dralalix.android.opointapi

import java.util.ArrayList

data class AspectPartResponse(
        val name: ArrayList<String>,
        val freq: Int
)
