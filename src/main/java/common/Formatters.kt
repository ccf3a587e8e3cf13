/*
 * Turns match tags into bold tags, URL-encodes as UTF-8 and escapes double quotes with a
 * backslash.
 */
package common

import java.net.URLEncoder

fun String.boldMatches(): String = replace("</match>", "</b>").replace("<match(.*?)>".toRegex(), "<b>")

fun String.encode() = URLEncoder.encode(this, "UTF-8")

fun String.encodeApostrophe(): String = replace("\"", "\\\"")
