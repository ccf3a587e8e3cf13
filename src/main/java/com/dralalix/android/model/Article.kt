/*
 * Holds one article as an immutable value, including nested alternative articles of the same type.
 * tag and untag never modify the article; they return a copy with a changed tag list. Tag matching
 * uses ArticleTag equality, which compares only ids. So tagging with an existing id but a new
 * weight replaces the old entry and moves it to the end. The media helpers derive everything from
 * mediaType, webId, firstSourceId and created.
 */
package com.dralalix.android.model

import java.net.URL
import java.util.TimeZone

import org.intelligentsia.hirondelle.date4j.DateTime

/**
 * Model class of an article as returned from the API
 */
data class Article(val body: String,
                   val articleId: Long,
                   val language: String,
                   val url: URL,
                   val head: String,
                   val summary: String,
                   val source: String,
                   val created: DateTime,
                   val images:List<URL>,
                   val tags:List<ArticleTag>,
                   val quote: String,
                   val webId: Long,
                   val mediaType: String,
                   val matchInfo: String,
                   val matchesWithPosition: List<MatcheWithPosition>,
                   val firstSourceId: Long,
                   val timeStamp: Long,
                   val alternativeArticles: List<Article>) {

    /**
     * Adds the parameter tag to the article
     */
    fun tag(tag : ArticleTag): Article =
        this.copy(tags = this.tags.minus(tag).plus(tag))

    /**
     * Removes the parameter tag from the article
     */
    fun untag(tag: ArticleTag): Article =
        if (tags.contains(tag)) this.copy(tags = this.tags.filter { it != tag })
        else this

    /**
     * Media type matching is exact and case-sensitive, so "tv" counts as neither video nor audio.
     */
    fun hasVideo() = mediaType.equals("TV")
    fun hasAudio() = mediaType.equals("RADIO")
    /**
     * The creation time becomes whole epoch seconds in the default time zone, with the
     * milliseconds truncated, so 1500000000999 ms gives 1500000000.
     */
    fun videoPreviewUrl() = "http://recordings.example/recordings_data/%d-%s.mp4".format(firstSourceId, created.getMilliseconds(TimeZone.getDefault()) / 1000)
    fun videoImageUrl() = "http://portal.example/media/images/player/%d_%d.png".format(webId, firstSourceId)
    /**
     * This is true only for the exact "TV" or "RADIO" media types.
     */
    fun hasMedia() = hasVideo() || hasAudio()
}
