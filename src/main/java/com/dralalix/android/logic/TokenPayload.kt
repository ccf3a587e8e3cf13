/*
 * Carries a token's user id, issue and expiry times, email and username.
 */
package com.dralalix.android.logic

internal class TokenPayload(val user_id: Long, val orig_iat:Long, val exp:Long, val email:String, val username:String)
