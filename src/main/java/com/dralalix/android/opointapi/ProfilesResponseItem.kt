/*
 * A plain class, not a data class, so equals and hashCode use object identity.
 */
package com.dralalix.android.opointapi

class ProfilesResponseItem(
        val name: String,
        val id: Long,
        val parent: Long
)
