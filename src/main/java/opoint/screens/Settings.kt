/*
 * Builds the settings screen model and the logout navigation. The current preferences, language
 * and user name are read from the store once, synchronously. Every toggle event stream is merged
 * into one stream that writes each new value to the store.
 */
package opoint.screens

import com.dralalix.android.screens.Backstack
import com.dralalix.android.screens.Screen
import com.dralalix.android.screens.dropToOrCreate
import com.dralalix.android.tasks.TaskInterpreter
import com.dralalix.functional.asSingle
import opoint.Store
import rx.Observable

fun settingsModel(
        store: Store,
        execute: TaskInterpreter,
        events: SettingsEvents
) : SettingsModel {

    val updatesFromEvents = Observable.merge(
            events.chooseLanguage.map { appLanguage -> if(appLanguage is AppLanguageChange.Language) store.appLanguage(appLanguage.language) },
            events.rankArticles.map { rankArticles ->
                store.useRankArticles(rankArticles)
            },
            events.useImages.map { useImages ->
                store.useImages(useImages)
            },
            events.useDifferentImageSizes.map { useDifferent ->
                store.useDifferentImageSizes(useDifferent)
            },
            events.showMatchContext.map { showMatchContext ->
                store.useShowMatchContext(showMatchContext)
            },
            events.textFormat.map { textFormat ->
                store.useTextFormat(textFormat)
            }
    )

    val useImage = store.loadUseImages()
    val useDifferent = store.loadDifferentImageSizes()
    val showMatchContext = store.loadShowMatchContext()
    val useTextFormat = store.loadUseTextFormat()
    val useRankArticles = store.loadUseRankArticles()
    val chosenLanguage = store.loadAppLanguage()
    // Throws if no user is stored, so this screen needs a logged-in user.
    val userName = store.loadUser()!!.name

    return SettingsModel(
            useImage,
            useDifferent,
            showMatchContext,
            useTextFormat,
            useRankArticles,
            chosenLanguage,
            userName,
            updatesFromEvents)
}

/**
 * The stored user is removed inside map, so it happens only when a goToLogin event is emitted and
 * mapped into the new history.
 */
fun fromSettings(
        history: Backstack,
        events: SettingsEvents,
        store: Store
) = events.goToLogin.asSingle.map { store.removeUser(); history.dropToOrCreate(Screen.Login) }
