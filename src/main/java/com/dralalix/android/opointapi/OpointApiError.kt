/*
 * Closed set of failures: network error, expired token with its HTTP error, suspicious token,
 * parse failure, or required login; a when over it can be exhaustive.
 */
package com.dralalix.android.opointapi

import com.dralalix.android.model.AccessToken
import com.dralalix.http.HttpError
import com.dralalix.json.NotParsed

sealed class OpointApiError {
    data class NetworkFail(val cause: HttpError) : OpointApiError()
    data class ExpiredToken(val expired: AccessToken, val e: HttpError) : OpointApiError()
    data class SuspiciousToken(val expired: AccessToken) : OpointApiError()
    data class ParsingFail(val cause: NotParsed) : OpointApiError()
    object LoginRequired : OpointApiError()
}
