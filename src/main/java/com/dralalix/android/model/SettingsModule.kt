/*
 * Pairs a name with a value of any type, so readers must cast it.
 */
package com.dralalix.android.model

data class SettingsModule(
    val name: String,
    val value: Any
)
