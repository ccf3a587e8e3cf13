/*
 * Three plain enum constants with no fields, methods or ordering logic.
 */
package com.dralalix.android.views

enum class FloatingAccess {
    SEE_ALL,
    JUST_TEXT,
    TAGS_WITH_DIALOG
}
