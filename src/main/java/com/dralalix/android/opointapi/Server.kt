package com.dralalix.android.opointapi

import okhttp3.HttpUrl

/**
 * The API server. The system property "api.server" points the app at another one (such as the
 * stand-in of stubs/); without it the production address is used.
 */
class Server(val url: HttpUrl) {
    companion object {
        val production: Server
            get() = Server(HttpUrl.parse(System.getProperty("api.server", "https://api.vendor.example/"))!!)
    }
}
