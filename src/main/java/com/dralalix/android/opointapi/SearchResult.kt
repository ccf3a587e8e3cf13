/*
 * Holds one search's results: counts, timestamps, range bounds, server details, matches and a list
 * of Document items. Every property is non-nullable, and as a data class it compares by value.
 */
package com.dralalix.android.opointapi

data class SearchResult(
        val range_end: Long,
        val cacheage: Long,
        val netsprintindextimer: Long,
        val groups_count: Long,
        val host: String,
        val context: String,
        val rangeCount: Long,
        val first_timestamp: Long,
        val watch_id: Long,
        val count: Long,
        val branch: String,
        val search_matches: SearchMatches,
        val last_timestamp: Long,
        val search_start: Long,
        val compiledate: String,
        val document: List<Document>,
        val notimeout: Boolean,
        val range_start: Long,
        val documents: Long,
        val cputime: Long
)
