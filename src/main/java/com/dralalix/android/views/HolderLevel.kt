/*
 * Three levels a home list holder declares; HeaderHolder passes EQUAL.
 */
package com.dralalix.android.views

enum class HolderLevel {
    DOWN,
    EQUAL,
    UP
}
