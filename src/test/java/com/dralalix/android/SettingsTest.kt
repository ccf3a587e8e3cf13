/*
 * Opens the settings screen through the toolbar menu, after a stored sign-in or after logging in
 * on the login screen. One test checks that the images switch changes the stored value and that
 * choosing Swedish stores that language and relabels the screen. It also checks that choosing the
 * Swedish label for English switches back. The other checks that the privacy row starts an
 * ACTION_VIEW intent and that logout clears the stored user. The app must then stay on the login
 * screen.
 */
package com.dralalix.android

import android.content.Intent
import android.widget.EditText
import android.support.v7.widget.Toolbar
import com.dralalix.android.config.store
import com.dralalix.android.model.AppLanguage
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.LoginView
import com.dralalix.android.views.SettingsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class SettingsTest {
    private fun settings(throughLoginScreen: Boolean = false): OpointActivity {
        // signIn is skipped when the test goes through the login screen, so the activity starts
        // there.
        if (!throughLoginScreen) signIn()
        val activity = start()
        if (throughLoginScreen) {
            activity.findViewById<EditText>(R.id.loginUsername).setText("demo")
            activity.findViewById<EditText>(R.id.loginPassword).setText("demo123")
            activity.findViewById<android.view.View>(R.id.loginSubmit).performClick()
            waitUntil { activity.screen is HomeView }
        }
        val menu = activity.findViewById<Toolbar>(R.id.toolBar).menu
        waitUntil { menu.findItem(R.id.settings) != null }
        menu.performIdentifierAction(R.id.settings, 0)
        waitUntil { activity.screen is SettingsView }
        return activity
    }

    @Test
    fun switchesAreSavedAndALanguageRelabelsTheScreen() {
        val activity = settings()
        assertTrue("demo" in texts(activity.screen))
        // The stored value is read before the tap, so the check passes whichever way the switch
        // started.
        val images = store.loadUseImages()
        activity.findViewById<android.view.View>(R.id.settingsUseImagesButton).performClick()
        waitUntil { store.loadUseImages() != images }
        activity.clickText("Swedish")
        waitUntil { store.loadAppLanguage() == AppLanguage.Swedish }
        assertTrue("Välj språk" in texts(activity.screen))
        assertEquals("Integritetspolicy", activity.findViewById<android.widget.TextView>(R.id.settingsPrivacy).text.toString())
        // The labels are now in Swedish, so English is tapped by its Swedish name.
        activity.clickText("Engelska")
        waitUntil { "Choose language" in texts(activity.screen) }
    }

    @Test
    fun thePrivacyLinkOpensABrowserAndLogoutReturnsToLogin() {
        val activity = settings(throughLoginScreen = true)
        activity.findViewById<android.view.View>(R.id.settingsPrivacy).performClick()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        activity.findViewById<android.view.View>(R.id.settingsLogout).performClick()
        waitUntil { activity.screen is LoginView }
        assertNull(store.loadUser())
        // Advancing the main looper by one second runs anything posted in that time; the screen
        // must still be the login screen afterwards.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(activity.screen is LoginView)
    }
}
