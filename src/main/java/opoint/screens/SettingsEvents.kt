/*
 * Settings screen inputs: a language change, a go-to-login request, and one boolean stream per
 * display option.
 */
package opoint.screens

import rx.Observable

interface SettingsEvents {

    val chooseLanguage: Observable<AppLanguageChange>

    val goToLogin: Observable<Unit>

    val rankArticles: Observable<Boolean>

    val useImages: Observable<Boolean>

    val useDifferentImageSizes: Observable<Boolean>

    val showMatchContext: Observable<Boolean>

    val textFormat: Observable<Boolean>

}
