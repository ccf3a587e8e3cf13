/*
 * Provides Context extensions over two SharedPreferences stores. The default store holds typed
 * settings, written in batches and read back with fixed defaults. A private store named
 * prefCounter keeps a count per key, which saveCounter raises by one.
 */
package com.dralalix.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

val Context.defaultPreferences: SharedPreferences
    get() {
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

val Context.countingPrefs: SharedPreferences
    get() {
        return getSharedPreferences("prefCounter", Context.MODE_PRIVATE)
    }


/**
 * Each pair is key to value, and all pairs go into one editor. Nothing is applied when the call
 * has no pairs.
 */
public fun Context.saveToPreferences(vararg pairs: Pair<String, Any?>) {
    val pref = defaultPreferences.edit()
    pairs.forEach {
        // putValue takes the value first and the key second, so the pair order is swapped here.
        pref.putValue(it.second, it.first)
    }
    if (pairs.size > 0) {
        pref.apply()
    }
}

private fun SharedPreferences.Editor.putValue(value: Any?, key: String): SharedPreferences.Editor {
    return when (value) {
        is String -> {
            putString(key, value)
        }
        is Int -> {
            putInt(key, value)
        }
        is Long -> {
            putLong(key, value)
        }
        is Float -> {
            putFloat(key, value)
        }
        is Boolean -> {
            putBoolean(key, value)
        }
        else -> {
            // A null or any other type, such as Double, throws before apply runs, so none of the
            // batch is saved.
            throw IllegalArgumentException("Unsupported value type: ${value?.javaClass}")
        }
    }
}

fun Context.deletePreference(key: String): Boolean {
    // commit writes at once and returns whether it succeeded, unlike the apply used by the other
    // writers.
    return defaultPreferences.edit().remove(key).commit()
}

fun Context.stringPreference(key: String): String? {
    return defaultPreferences.getString(key, null)
}

fun Context.booleanPreference(key: String): Boolean {
    // A missing key reads as true, not false.
    return defaultPreferences.getBoolean(key, true)
}

fun Context.longPreference(key: String): Long {
    return defaultPreferences.getLong(key, 0L)
}

fun Context.prefCount(key: String): Int {
    return countingPrefs.getInt(key, 0)
}

fun Context.prefCounter(): SharedPreferences {
    return countingPrefs
}

fun Context.saveCounter(key: String) {
    // A key never counted reads as 0, so the first call stores 1.
    val count = countingPrefs.getInt(key, 0)
    val editor: SharedPreferences.Editor = countingPrefs.edit()
    editor.putInt(key, count + 1)
    editor.apply()
}
