/*
 * Adds GET, DELETE, POST and PUT extensions to OkHttpClient that return Either instead of
 * throwing. Each verb passes its request configuration to call, which starts from a builder that
 * already holds the URL, then builds and runs the request synchronously. tryCall wraps that call
 * and sorts the result. A 2xx response becomes a success. Any other status becomes FailedResponse
 * with its code, headers and body text, and any thrown exception becomes ConnectionProblem. POST
 * and PUT send their string argument as a JSON body.
 */
package com.dralalix.http

import com.dralalix.functional.Either
import com.dralalix.functional.failure
import com.dralalix.functional.success

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Used for every POST and PUT body, marking it as JSON encoded in UTF-8.
 */
private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

/**
 * HttpUrl.parse gives null for malformed input, so callers receive a nullable HttpUrl.
 */
fun String.toUrl() = HttpUrl.parse(this)

/**
 * Returns a new URL with one more path segment, so a base ending in /api plus "users" ends in
 * /api/users; the receiver is unchanged.
 */
operator fun HttpUrl.plus(segment: String): HttpUrl = newBuilder().addPathSegment(segment).build()

fun OkHttpClient.httpGet(url: HttpUrl): Either<HttpError, Response> = tryCall {
    call(url) { it.get() }
}

fun OkHttpClient.httpGet(url: HttpUrl, headers: Headers): Either<HttpError, Response> = tryCall {
    call(url) { it.headers(headers).get() }
}

fun OkHttpClient.httpDelete(url: HttpUrl, headers: Headers): Either<HttpError, Response> = tryCall {
    call(url) { it.headers(headers).delete() }
}

fun OkHttpClient.httpPost(url: HttpUrl, json: String): Either<HttpError, Response> = tryCall {
    call(url) { it.post(json.body()) }
}

fun OkHttpClient.httpPost(url: HttpUrl, json: String, headers: Headers): Either<HttpError, Response> = tryCall {
    call(url) { it.headers(headers).post(json.body()) }
}

fun OkHttpClient.httpPut(url: HttpUrl, json: String): Either<HttpError, Response> = tryCall {
    call(url) { it.put(json.body()) }
}

fun OkHttpClient.httpPut(url: HttpUrl, json: String, headers: Headers): Either<HttpError, Response> = tryCall {
    call(url) { it.headers(headers).put(json.body()) }
}

private fun String.body() = RequestBody.create(jsonMediaType, this)

private fun OkHttpClient.call(url: HttpUrl, config: (Request.Builder) -> Request.Builder): Response {
    val requestBuilder = Request.Builder().url(url)

    // execute blocks the calling thread until the response arrives or the call throws.
    return config(requestBuilder).build().let {
        this.newCall(it).execute()
    }
}

// Runs the call; non-2xx responses and thrown exceptions become failures.
private fun tryCall(httpCall: () -> Response): Either<HttpError, Response> {

    try {
        httpCall.invoke().apply {
            return if (isSuccessful) {
                // The body is left unread and open, so the caller must consume or close it.
                success(this)
            } else {
                val code = this.code()
                val headers = this.headers()
                // Reads the whole error body into a string, which consumes it.
                val body = body().string()
                failure(HttpError.FailedResponse(code, headers, body))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Exceptions with no message still get a readable text.
        return failure(HttpError.ConnectionProblem(e.message ?: "No information"))
    }
}
