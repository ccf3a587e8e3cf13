/*
 * Wraps a single nullable Quote, so an absent quote is null.
 */
package com.dralalix.android.opointapi

data class Quotes(
        val quote: Quote?
)
