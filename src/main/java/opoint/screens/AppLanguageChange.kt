/*
 * Tells whether the app language changed: None means no change, and Language carries the new one.
 */
package opoint.screens

import com.dralalix.android.model.AppLanguage

@Suppress("CovariantEquals")
sealed class AppLanguageChange {
    object None : AppLanguageChange()
    class Language(val language: AppLanguage) : AppLanguageChange()
}
