/*
 * Holds one non-null token string and compares by value as a data class.
 */
package com.dralalix.android.opointapi

data class RefreshTokenResponse(
        val token: String
)
