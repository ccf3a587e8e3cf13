/*
 * Lists the fixed color choices, including NONE; SearchTag carries one.
 */
package com.dralalix.android.model

enum class Color {
    BLUE,
    NONE,
    RED,
    ORANGE,
    YELLOW,
    GREEN,
    PERSIAN_GREEN,
    DARK_BLUE,
    PURPLE,
    PINK
}
