/*
 * Holds a document body's text, which may be null, plus a Boolean matches flag.
 */
package com.dralalix.android.opointapi

data class DocumentBody(
    val text: String?,
    val matches: Boolean
)
