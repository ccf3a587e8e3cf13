package com.dralalix.json

import com.google.gson.JsonPrimitive

class JsonBuilder
{
    var buffer = StringBuilder()

    operator fun String.rangeTo(v: String): StringBuilder
    {
        val value = quoted(v)
        // Only pairs after the first get a leading comma, and toString adds the braces, so
        // "a".."x" then "n"..2 gives {"a":"x","n":2}.
        return buffer.append(if (buffer.isEmpty()) "\"$this\":$value" else ",\"$this\":$value")
    }

    operator fun String.rangeTo(v: Any): StringBuilder
    {
        // Written unquoted through toString, so numbers and booleans stay json literals.
        val value = v.toString()
        return buffer.append(if (buffer.isEmpty()) "\"$this\":$value" else ",\"$this\":$value")
    }

    operator fun <T> String.rangeTo(v: List<T>): StringBuilder
    {
        // Elements are written as the single-value overloads write them, e.g. ["a","b"] or [1,2].
        val value = v.joinToString(",", "[", "]") { if (it is String) quoted(it) else it.toString() }
        return buffer.append(if (buffer.isEmpty()) "\"$this\":$value" else ",\"$this\":$value")
    }

    // String values are quoted and escaped unless they start with '{', so a nested json { } result
    // is inserted as an object.
    private fun quoted(value: String) = if (value.startsWith('{')) value else JsonPrimitive(value).toString()

    fun append(key: String, value: String) = buffer.append(if (buffer.isEmpty()) "\"$key\":$value" else ",\"$key\":$value")

    override fun toString() = "{$buffer}"

    // The Null object selects this overload to write a json null.
    operator fun String.rangeTo(v: Null) = buffer.append(if (buffer.isEmpty()) "\"$this\":null" else ",\"$this\":null")
}
