package com.dralalix.android.opointapi

/**
 * Carries nothing but the token string.
 */
data class LoginResponse(val token: String)
