package com.dralalix.android.opointapi

/**
 * Article id, text and site id of a search reply.
 */
data class InternalSearchReply(
        val id_article: Long,
        val text: String,
        val id_site: Long)
