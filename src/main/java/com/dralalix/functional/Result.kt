/*
 * Represents an outcome that is loading, succeeded with a value, or failed with an error.
 */
package com.dralalix.functional

sealed class Result<out E, out V> {
    object Loading : Result<Nothing, Nothing>()
    class Success<out V>(val value: V) : Result<Nothing, V>()
    class Failure<out E>(val error: E) : Result<E, Nothing>()
}
