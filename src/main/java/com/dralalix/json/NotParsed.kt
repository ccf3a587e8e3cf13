/*
 * Failure value pairing a source string with a cause string, compared by value.
 */
package com.dralalix.json

data class NotParsed(val source: String, val cause: String)
