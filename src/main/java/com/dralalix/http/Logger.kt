/*
 * This OkHttp interceptor prints each request's URL, headers and body to standard output. It then
 * prints the response's status, URL, elapsed milliseconds, headers and body. The response body is
 * read into a string once and wrapped again so later consumers can still read it.
 */
package com.dralalix.http

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

class Logger : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logRequest(request)
        // Timing starts after the request is logged, so it measures only the rest of the chain.
        val startTime = System.nanoTime()
        val response = chain.proceed(request)
        val body = readResponse(response)

        logResponse(request, response, body, startTime)

        // The body was consumed while reading it, so hand back a fresh one with the same content.
        return response.newBuilder()
            .body(ResponseBody.create(response.body().contentType(), body))
            .build()
    }

    private fun logRequest(request: Request) {
        println(">>>>> Request: ${request.url()} \n${request.headers()}")
        println(readRequest(request))
    }

    private fun logResponse(request: Request, response: Response, responseBody: String, startTime: Long) {
        response.apply {
            // Nanoseconds become truncated milliseconds, so 2,500,000 ns is 2.5 and then prints as
            // 2.
            println("<<<<< Response(${code()}): ${request.url()} in ${((System.nanoTime() - startTime).toDouble() / 1e6).toInt()}ms \n${headers()}")
            println(responseBody)
        }
    }

    private fun readRequest(request: Request): String {
        val buffer = Buffer()
        // A request with no body, such as a GET, leaves the buffer empty and prints an empty line.
        request.body()?.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun readResponse(response: Response): String {
        // The copy shares the same body object, so reading it here consumes the original
        // response's body.
        val copy = response.newBuilder().build()
        val buffer = Buffer()
        copy.body().source().readAll(buffer)
        return buffer.readUtf8()
    }
}
