/*
 * Groups a Server, an OkHttp client and a FromJson value into one immutable configuration.
 */
package com.dralalix.android.opointapi

import com.dralalix.json.FromJson
import okhttp3.OkHttpClient

data class ApiConfig(
        val server: Server,
        val client: OkHttpClient,
        val fromJson: FromJson
)
