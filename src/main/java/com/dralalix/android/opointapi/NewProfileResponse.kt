package com.dralalix.android.opointapi

/**
 * Visible only inside this module; equality and copy cover both id and name.
 */
internal data class NewProfileResponse(val id: Long, val name: String)
