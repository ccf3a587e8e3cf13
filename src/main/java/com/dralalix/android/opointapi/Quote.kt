/*
 * Holds nullable quote text together with a flag for whether it matches.
 */
package com.dralalix.android.opointapi

data class Quote(
        val text: String?,
        val matches: Boolean
)
