/*
 * Access levels for a module, with UNKNOWN for unreadable settings.
 */
package com.dralalix.android.model

enum class AccessPermission {
    DISABLED,
    DISABLED_APP,
    RESTRICTED,
    ENABLED,
    UNKNOWN
}
