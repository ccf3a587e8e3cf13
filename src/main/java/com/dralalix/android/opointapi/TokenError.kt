/*
 * Declares three error cases that implement this interface: an invalid token, which keeps the
 * token string, an HTTP failure, and a parsing failure, each wrapping its cause.
 */
package com.dralalix.android.opointapi

import com.dralalix.http.HttpError
import com.dralalix.json.NotParsed

interface TokenError {
    data class InvalidToken(val token: String) : TokenError
    data class NetworkFail(val cause: HttpError) : TokenError
    data class ParsingFail(val cause: NotParsed) : TokenError
}
