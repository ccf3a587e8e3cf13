/*
 * Holds a Long count, an active flag and a Long id together.
 */
package com.dralalix.android.model

data class Watcher(
    val count: Long,
    val active: Boolean,
    val id: Long
)
