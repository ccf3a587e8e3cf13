package com.dralalix.android.opointapi

/**
 * Equality and copy cover both id and name.
 */
data class NewProfileResponse(val id: Long, val name: String)
