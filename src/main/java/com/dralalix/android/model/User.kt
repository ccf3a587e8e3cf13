/*
 * Pairs a user name with a Long id; data class equality compares both.
 */
package com.dralalix.android.model

data class User(
    val name: String,
    val id: Long
)
