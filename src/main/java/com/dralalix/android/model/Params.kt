/*
 * Bundles twelve values, including two DateTimeValue fields and nested Identical and Main records,
 * into one immutable data class whose equality compares every field.
 */
package com.dralalix.android.model

data class Params(
    val newest: DateTimeValue,
    val oldest: DateTimeValue,
    val acceptedcacheage: Long,
    val requestedArticles: Long,
    val computeAspects: Int,
    val context: String,
    val allsubject: String,
    val groupidentical: Long,
    val identical: Identical,
    val main: Main,
    val pictureTypes: String,
    val watchId: Long
)
