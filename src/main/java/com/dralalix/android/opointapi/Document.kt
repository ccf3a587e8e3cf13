package com.dralalix.android.opointapi

/**
 * This data class contains everything related to a document (article)
 */
data class Document(
    val quotes: Quotes,
    val hidden: Boolean,
    val language: Language,
    val internal_search_reply: InternalSearchReply,
    val countrycode: String,
    val header: DocumentHeader,
    val url: String,
    val articleimages: Images?,
    val mediatype: DocumentMediaType,
    val summary: DocumentSummary,
    val matches: List<SearchMatch>,
    val id_article: Long,
    val id_site: Long,
    val first_source: FirstSource,
    val identical_documents: Documents,
    val stimestamp: Long,
    val body: DocumentBody,
    val tags: List<Tags>?,
    val unix_timestamp: Long,
    val colorbar: Colorbar,
    val orig_url: String // original URL
)
