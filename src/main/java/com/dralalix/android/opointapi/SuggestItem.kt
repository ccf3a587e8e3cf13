/*
 * Describes one suggestion with a Long weight; as a plain class, two instances are equal only by
 * reference.
 */
package com.dralalix.android.opointapi

class SuggestItem (
        val id: String,
        val name: String,
        val url: String,
        val accessGroup: String,
        val type: String,
        val lang: String,
        val meta: String,
        val match: String,
        val weight: Long
)
