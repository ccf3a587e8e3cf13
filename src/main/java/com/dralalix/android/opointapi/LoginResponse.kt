package com.dralalix.android.opointapi

/**
 * Visible only inside this module; carries nothing but the token string.
 */
internal data class LoginResponse(val token: String)
