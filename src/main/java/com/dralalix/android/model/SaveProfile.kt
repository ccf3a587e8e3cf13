/*
 * Pairs a Long id with a name string as one immutable value.
 */
package com.dralalix.android.model

data class SaveProfile(
    val id: Long,
    val name: String
)
