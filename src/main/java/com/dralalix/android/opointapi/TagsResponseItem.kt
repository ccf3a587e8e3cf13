/*
 * Immutable holder for a tag's name, id, integer weight and nullable color.
 */
package com.dralalix.android.opointapi

class TagsResponseItem(
    val name: String,
    val id: Long,
    val weight: Int,
    val color: String?
)
