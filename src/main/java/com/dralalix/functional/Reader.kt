/*
 * Wraps a function of an environment so it can be invoked and composed.
 */
package com.dralalix.functional

open class Reader<E, T>(private val action: (E) -> T) {
    operator fun invoke(v: E) = action(v)
}
