/*
 * Holds a username and password pair; data class equality compares both strings.
 */
package com.dralalix.android.model

data class UserCredentials(
    val username: String,
    val password: String
)
