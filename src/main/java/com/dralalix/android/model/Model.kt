package com.dralalix.android.model

import java.net.URL
import java.util.TimeZone

import org.intelligentsia.hirondelle.date4j.DateTime

val emptyArticles = Articles(emptyList(), emptyList(), " ", -1)
val emptyArticle = Article(
    "",
    0,
    "",
    URL("http://www.placeholder.example"),
    "",
    "",
    "",
    DateTime.forInstant(0, TimeZone.getDefault()),
    emptyList(),
    emptyList(),
    "",
    0,
    "",
    "",
    emptyList(),
    0,
    0,
    emptyList()
)

/**
 * A matching placeholder id is not enough; body, head and source must also be empty.
 */
fun Article.isEmpty() = articleId == emptyArticle.articleId && body.isEmpty() && head.isEmpty()
        && source.isEmpty()

// Shifts right by the given number of bits and maps the remainder to a char
inline fun Long.shrAndMod(shr: Int, modulo: Int): Char {
    // Example: 100 shr 2 is 25, and 25 % 10 is 5, giving char code 5.
    return ((this shr shr) % modulo).toInt().toChar()
}
