/*
 * Separates network problems, timeouts and non-2xx responses, which keep their code, headers and
 * body text.
 */
package com.dralalix.http

import okhttp3.Headers

sealed class HttpError {
    class ConnectionProblem(val message: String) : HttpError()
    class Timeout(val message: String) : HttpError()
    class FailedResponse(val code: Int, val headers: Headers, val body: String) : HttpError()
}
