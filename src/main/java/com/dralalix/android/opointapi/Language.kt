/*
 * Immutable value pairing an encoding string with its text; equality compares both.
 */
package com.dralalix.android.opointapi

data class Language(val encoding: String, val text: String)
