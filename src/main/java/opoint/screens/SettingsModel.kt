/*
 * Holds the settings values loaded at build time, plus a stream whose subscription performs the
 * store writes.
 */
package opoint.screens

import com.dralalix.android.model.AppLanguage
import rx.Observable

class SettingsModel(
    val useImage: Boolean,
    val useDifferentImageSizes: Boolean,
    val useShowMatchContext: Boolean,
    val useTextFormat: Boolean,
    val useRankArticles: Boolean,
    val chooseLanguage: AppLanguage,
    val userName: String,
    val storeSaving: Observable<Unit>)
