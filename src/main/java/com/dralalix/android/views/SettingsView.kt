/*
 * Renders the settings screen and exposes its widgets as the Rx streams that SettingsEvents
 * requires. show fills the switches, language check boxes and user name from a SettingsModel, and
 * wires each row's click to its widget. The switchChange and checkBoxChange lambdas attach
 * checked-change listeners, and checkChangedEvent turns each one into a Boolean stream. The
 * language boxes act as a single choice: the checked box is disabled, uncheckOthers clears the
 * rest, the locale is changed, and recreateViewAfterLocalizationChange reloads every label from
 * the new resources.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.util.AttributeSet
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.AppLanguage
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.parentView
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.ui.rx.checkChangedEvent
import com.dralalix.utils.Actions
import com.dralalix.utils.bg
import com.rey.material.widget.Switch
import common.extensions.changeLanguage
import common.extensions.openLink
import kotlinx.android.synthetic.main.view_settings.view.*
import opoint.screens.AppLanguageChange
import opoint.screens.SettingsEvents
import opoint.screens.SettingsModel
import rx.Observable
import rx.subjects.PublishSubject

/**
 * The event streams exist from construction, while show must be called with a model before the
 * widgets hold real values.
 */
class SettingsView(context: Context, attrs: AttributeSet) :
        RxLayout(context, attrs),
        SettingsEvents {

    /**
     * Takes a view id and a callback, finds that Switch and forwards each new checked state to the
     * callback; checkChangedEvent uses it to turn the listener into a stream of Booleans.
     */
    val switchChange: (Int, (Boolean) -> Unit) -> Unit =
            { resId, invoke -> (findViewById<Switch>(resId) as Switch).setOnCheckedChangeListener { v, isChecked -> invoke(isChecked) } }

    /**
     * Same adapter as switchChange, but for the AppCompat check boxes used by the language rows.
     */
    val checkBoxChange: (Int, (Boolean) -> Unit) -> Unit =
            { resId, invoke -> (findViewById<AppCompatCheckBox>(resId) as AppCompatCheckBox).setOnCheckedChangeListener { v, isChecked -> invoke(isChecked) } }

    /**
     * The doOnNext side effect runs once per emitted value and leaves the value passed downstream
     * unchanged.
     */
    override val useImages = checkChangedEvent(com.statoil.opoint.android.R.id.settingsUseImages, switchChange).doOnNext { "switched".bg() }
    override val useDifferentImageSizes = checkChangedEvent(com.statoil.opoint.android.R.id.settingsDifferentImageSize, switchChange)
    override val showMatchContext = checkChangedEvent(com.statoil.opoint.android.R.id.settingsMatchContext, switchChange)
    /**
     * This switch is toggled in show by settingsArticlesInTextFormatButton, and rankArticles below
     * by settingsArticlesWithTagsButton.
     */
    override val textFormat = checkChangedEvent(com.statoil.opoint.android.R.id.settingsTextFormat, switchChange)
    override val rankArticles = checkChangedEvent(com.statoil.opoint.android.R.id.settingsArticlesWithTags, switchChange)

    /**
     * Merges the six language check boxes into one stream: a check maps to Language and disables
     * that box so tapping it again cannot uncheck it, and an uncheck maps to None. Example: with
     * Danish checked, tapping English emits Language(English) and disables English; uncheckOthers
     * then clears Danish, whose stream emits None.
     */
    override val chooseLanguage: Observable<AppLanguageChange> = Observable.merge(
            checkChangedEvent(com.statoil.opoint.android.R.id.settingsDanish, checkBoxChange)
                    .map {
                        if (it) {
                            settingsDanish.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.Danish)
                        } else AppLanguageChange.None
                    },

            checkChangedEvent(com.statoil.opoint.android.R.id.settingsEnglish, checkBoxChange)
                    .map {
                        if (it) {
                            settingsEnglish.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.English)
                        } else AppLanguageChange.None
                    },

            checkChangedEvent(com.statoil.opoint.android.R.id.settingsSwedish, checkBoxChange)
                    .map {
                        if (it) {
                            settingsSwedish.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.Swedish)
                        } else AppLanguageChange.None
                    },

            checkChangedEvent(com.statoil.opoint.android.R.id.settingsNorwegian, checkBoxChange)
                    .map {
                        if (it) {
                            settingsNorwegian.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.Norwegian)
                        } else AppLanguageChange.None
                    },

            checkChangedEvent(com.statoil.opoint.android.R.id.settingsEstonian, checkBoxChange)
                    .map {
                        if (it) {
                            settingsEstonian.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.Estonian)
                        } else AppLanguageChange.None
                    },

            checkChangedEvent(com.statoil.opoint.android.R.id.settingsFinnish, checkBoxChange)
                    .map {
                        if (it) {
                            settingsFinnish.isEnabled = false
                            AppLanguageChange.Language(AppLanguage.Finnish)
                        } else AppLanguageChange.None
                    }
    )
            .doOnNext {
                // Only Language values trigger side effects, and None passes through unchanged.
                // The order matters: the other boxes are cleared first, then the locale is
                // switched, and only after that are labels reloaded, so getString returns text in
                // the new language.
                if (it is AppLanguageChange.Language) {
                    uncheckOthers(it.language)
                    activity.baseContext.changeLanguage(it.language)
                    recreateViewAfterLocalizationChange()
                }
            }

    /**
     * Emits Unit each time the logout row is clicked; being a PublishSubject, it delivers nothing
     * to subscribers for clicks made before they subscribed.
     */
    override val goToLogin = PublishSubject.create<Unit>()

    /**
     * Checking the model's language box goes through the same listener as a user tap. So if
     * chooseLanguage is already subscribed, it emits Language for that box, disables the box and
     * reapplies the locale.
     */
    public fun show(model: SettingsModel) {

        // The screen name is set on the tracker before the screen-view hit is built, so the hit is
        // recorded under that name; the name stays set for later hits sent by the same tracker.
        tracker.apply {
            setScreenName("Settings filter View")

            send(
                    HitBuilders.ScreenViewBuilder().build()
            )
        }

        // The toolbar shows the settings title with no actions;
        // recreateViewAfterLocalizationChange repeats this so the title follows a language change.
        toolbar().apply {
            setTitle(context.getString(R.string.settings))
            setActions(Actions.empty)
        }

        settingsLogout.onClick {
            // Calls the invoke extension on the subject, which emits Unit to goToLogin
            // subscribers.
            goToLogin()
        }

        settingsPrivacy.onClick {
            context.openLink("https://www.vendor.example/privacy-policy/")
        }

        // Marks only the model's language as checked; the other boxes keep whatever state the
        // layout gave them until a later change runs uncheckOthers.
        when (model.chooseLanguage) {
            AppLanguage.Danish -> settingsDanish.isChecked = true
            AppLanguage.English -> settingsEnglish.isChecked = true
            AppLanguage.Swedish -> settingsSwedish.isChecked = true
            AppLanguage.Norwegian -> settingsNorwegian.isChecked = true
            AppLanguage.Estonian -> settingsEstonian.isChecked = true
            AppLanguage.Finnish -> settingsFinnish.isChecked = true
        }

        settingsUsername.setText(model.userName)
        settingsDifferentImageSize.setCheckedImmediately(model.useDifferentImageSizes)
        settingsUseImages.setCheckedImmediately(model.useImage)
        settingsMatchContext.setCheckedImmediately(model.useShowMatchContext)
        settingsTextFormat.setCheckedImmediately(model.useTextFormat)
        settingsArticlesWithTags.setCheckedImmediately(model.useRankArticles)

        bind(model.storeSaving) { }

        // Each row button toggles its switch, and the switch's listener then emits the new state
        // on the matching stream.
        settingsUseImagesButton.onClick { settingsUseImages.toggle() }

        settingsDifferentImageSizeButton.onClick { settingsDifferentImageSize.toggle() }

        settingsMatchContextButton.onClick { settingsMatchContext.toggle() }

        settingsArticlesInTextFormatButton.onClick { settingsTextFormat.toggle() }

        settingsArticlesWithTagsButton.onClick { settingsArticlesWithTags.toggle() }

        // Tapping anywhere on a language row checks its box. Tapping the current language again
        // changes nothing, because setting an already-checked box to checked fires no listener.
        settingsDanish.parentView().onClick { settingsDanish.isChecked = true }
        settingsEnglish.parentView().onClick { settingsEnglish.isChecked = true }
        settingsNorwegian.parentView().onClick { settingsNorwegian.isChecked = true }
        settingsSwedish.parentView().onClick { settingsSwedish.isChecked = true }
        settingsEstonian.parentView().onClick { settingsEstonian.isChecked = true }
        settingsFinnish.parentView().onClick { settingsFinnish.isChecked = true }
    }

    /**
     * Clears and re-enables every box except the chosen one, which stays checked and disabled.
     * Only a box that was checked before emits, sending None through chooseLanguage; boxes already
     * unchecked stay silent.
     */
    fun uncheckOthers(language: AppLanguage) {

        if (language != AppLanguage.Danish) {
            settingsDanish.isChecked = false
            settingsDanish.isEnabled = true
        }

        if (language != AppLanguage.English) {
            settingsEnglish.isEnabled = true
            settingsEnglish.isChecked = false
        }

        if (language != AppLanguage.Norwegian) {
            settingsNorwegian.isEnabled = true
            settingsNorwegian.isChecked = false
        }

        if (language != AppLanguage.Swedish) {
            settingsSwedish.isEnabled = true
            settingsSwedish.isChecked = false
        }

        if (language != AppLanguage.Estonian) {
            settingsEstonian.isEnabled = true
            settingsEstonian.isChecked = false
        }

        if (language != AppLanguage.Finnish) {
            settingsFinnish.isEnabled = true
            settingsFinnish.isChecked = false
        }

    }

    /**
     * Re-reads each fixed label and the toolbar title through context.getString once the locale
     * has changed, replacing text loaded under the old language. settingsUsername is not touched
     * because it holds model data rather than a resource string.
     */
    fun recreateViewAfterLocalizationChange() {
        toolbar().apply {
            setTitle(context.getString(R.string.settings))
            setActions(Actions.empty)
        }

        settingsDanishText.setText(context.getString(R.string.danish))
        settingsEnglishText.setText(context.getString(R.string.english))
        settingsNorwegianText.setText(context.getString(R.string.norwegien))
        settingsSwedishText.setText(context.getString(R.string.swedish))
        settingsEstonianText.setText(context.getString(R.string.estonian))
        settingsFinnishText.setText(context.getString(R.string.finnish))
        settingsSignOutText.setText(context.getString(R.string.signed_in_as))
        settingsMatchContextText.setText(context.getString(R.string.show_match_context))
        settingsUseImagesText.setText(context.getString(R.string.use_images))
        settingsArticlesInTextFormatText.setText(context.getString(R.string.article_in_text_format))
        settingsDifferentImageSizeText.setText(context.getString(R.string.use_different_image_sizes))
        settingsSignOutText.setText(context.getString(R.string.signed_in_as))
        settingsLogout.setText(context.getString(R.string.logout))
        settingsAccount.setText(context.getString(R.string.account))
        settingsArticlesWithTagsText.setText(context.getString(R.string.rank_article_with_tags))
        settingsChooseLanguage.setText(context.getString(R.string.choose_language))
        settingsGeneral.setText(context.getString(R.string.general_settings))
        settingsPrivacy.setText(context.getString(R.string.privacy_policy))
    }
}
