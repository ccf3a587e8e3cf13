/*
 * Defines tag identity by id alone, ignoring weight.
 */
package com.dralalix.android.model

/**
 * Model class for an article tag
 */
data class ArticleTag (val weight: Int,
                       val id: Long) {
    /**
     * Tags with equal ids but different weights are equal.
     */
    override fun equals(other: Any?): Boolean
            = if (other is ArticleTag) this.equalsId(other) else super.equals(other)

    /**
     * The hash uses only id, keeping it consistent with equals.
     */
    override fun hashCode(): Int = id.hashCode()


    private fun equalsId(other: ArticleTag): Boolean  {
        return this.id == other.id
    }
}
