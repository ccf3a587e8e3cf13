/*
 * Kotlin shortcuts around Gson: runtime type factories are created per reified class and
 * registered on a builder in argument order, conversions use a caller-supplied Gson, and json runs
 * a JsonBuilder block and returns its braced text.
 */
package com.dralalix.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory

inline fun <reified T : Any> valueOf() = RuntimeTypeAdapterFactory.of(T::class.java)

fun GsonBuilder.registerTypes(vararg types: TypeAdapterFactory) = apply {
    types.forEach {
        registerTypeAdapterFactory(it)
    }
}

fun <T : Any> T.toJson(gson: Gson) = gson.toJson(this)

/**
 * The target class comes from the reified T, so generic type arguments of T are not kept.
 */
inline fun <reified T> String.fromJson(gson: Gson) = gson.fromJson<T>(this, T::class.java)

fun json(create: JsonBuilder.() -> Unit) = JsonBuilder().apply { create() }.toString()
