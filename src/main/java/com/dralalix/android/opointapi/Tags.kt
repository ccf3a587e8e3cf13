/*
 * Holds a tag's Long id with an Int weight and an Int is_owner, compared by value.
 */
package com.dralalix.android.opointapi

data class Tags(
        val weight: Int,
        val id: Long,
        val is_owner: Int
)
