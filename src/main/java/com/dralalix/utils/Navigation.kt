/*
 * Declares two navigation values, NONE and UP, for callers to pick from.
 */
package com.dralalix.utils

enum class Navigation {
    NONE,
    UP
}
