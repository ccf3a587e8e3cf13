/*
 * Carries one Long timestamp; as a data class it compares by value.
 */
package com.dralalix.android.opointapi

data class ServerTimeResponse(
        val timestamp: Long
)
