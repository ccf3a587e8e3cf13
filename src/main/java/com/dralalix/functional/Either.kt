/*
 * Two-case sum type: Left holds one value type, Right the other.
 */
package com.dralalix.functional

sealed class Either<out L, out R> {
    class Left<out L>(val value: L) : Either<L, Nothing>()
    class Right<out R>(val value: R) : Either<Nothing, R>()
}
