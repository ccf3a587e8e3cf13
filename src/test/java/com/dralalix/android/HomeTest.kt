/*
 * Exercises the Home screen: opening a profile, removing one in sort mode, the limits shown for a
 * restricted account, logging out on a bad token, the fab and settings menu, and new-article
 * counts on watched rows. Every test signs in through home() or signIn() and then checks what
 * texts() reports as shown.
 */
package com.dralalix.android

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dralalix.android.config.interpreter
import com.dralalix.android.config.store
import com.dralalix.android.model.AccessToken
import com.dralalix.android.tasks.Task
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.LoginView
import com.dralalix.android.views.SearchView
import com.dralalix.android.views.SettingsView
import opoint.screens.ArticleTagModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
class HomeTest {

    private fun OpointActivity.menu() = findViewById<Toolbar>(R.id.toolBar).menu

    @Test
    fun aProfileOpensItsArticles() {
        val activity = home()
        activity.clickText("Wind power")
        waitUntil { activity.screen is ArticlesView && "Vindkraft: ny park i nord" in texts(activity.screen) }
        // Only this profile's articles may be listed: none shown mentions an election.
        assertTrue(texts(activity.screen).none { it.contains("election", ignoreCase = true) })
    }

    @Test
    fun removingAProfileAsksAndRefreshesTheList() {
        val activity = home()
        waitUntil { activity.menu().findItem(R.id.sort) != null }
        // The sort item puts each row into a mode that shows the delete title; idling the looper
        // lets the list redraw before rows are read.
        activity.menu().performIdentifierAction(R.id.sort, 0)
        ShadowLooper.idleMainLooper()
        // Adapter position 6 must be the Television row; its container opens the removal dialog,
        // and the positive button confirms it.
        val row = activity.findViewById<RecyclerView>(R.id.mainList).findViewHolderForAdapterPosition(6)!!.itemView
        assertEquals(listOf("Television", activity.getString(R.string.delete_profile_title)), texts(row))
        row.findViewById<android.view.View>(R.id.container).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil { "Television" !in texts(activity.screen) }
        // Other rows stay after the refresh.
        assertTrue("Energy" in texts(activity.screen))
    }

    @Test
    fun restrictedAccessHidesTagsAndRefusesRemoval() {
        val activity = home("reader", "reader123")
        waitUntil { activity.menu().findItem(R.id.sort) != null }
        // The reader account's Home shows exactly these texts, and tapping a row in sort mode
        // opens the no-permission dialog instead of removal.
        assertEquals(listOf("Media Monitor", activity.getString(R.string.delete_profile_title), "Profiles", "Oil"), texts(activity.screen))
        activity.menu().performIdentifierAction(R.id.sort, 0)
        ShadowLooper.idleMainLooper()
        activity.findViewById<RecyclerView>(R.id.mainList).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.container).performClick()
        assertTrue(activity.getString(R.string.no_permission_dialog_title) in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun anInvalidTokenLogsOut() {
        signIn()
        // Keeps the stored token but replaces its full value, so the server rejects it on start;
        // the app then shows Login and clears the stored user.
        store.saveAccessToken(store.loadAccessToken()!!.copy(fullValue = "no.such.token"))
        val activity = start()
        waitUntil { activity.screen is LoginView }
        assertNull(store.loadUser())
    }

    @Test
    fun theButtonOpensSearchAndTheMenuSettings() {
        val activity = home()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is SearchView }
        activity.onBackPressed()
        waitUntil { activity.menu().findItem(R.id.settings) != null }
        activity.menu().performIdentifierAction(R.id.settings, 0)
        waitUntil { activity.screen is SettingsView }
    }

    @Test
    fun aWatchedListShowsItsNewArticlesOnItsRow() {
        // A TestScheduler replaces the computation scheduler, so polling timers advance only when
        // the test moves clock; the finally block restores it and the server's clock offset, as
        // the server is shared by all tests in the JVM.
        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        val offset = standIn.clockOffset
        try {
            val activity = home()
            activity.clickText("Energy")
            // A non-zero watchId shows that the list is being watched.
            waitUntil { (activity.screen as? ArticlesView)?.watchId ?: 0L != 0L }
            val article = (activity.screen as ArticlesView).articleAdapter.articles.first()
            activity.onBackPressed()
            waitUntil { activity.screen is HomeView && "Energy" in texts(activity.screen) }
            // Archive, the last tag, is watched too, after scrolling down to it.
            fun toArchive() = activity.findViewById<RecyclerView>(R.id.mainList).run { scrollToPosition(adapter!!.itemCount - 1) }.also { ShadowLooper.idleMainLooper() }
            // texts() includes only shown views, so Archive must be scrolled into view before it
            // is clicked or read.
            toArchive()
            activity.clickText("Archive")
            waitUntil { (activity.screen as? ArticlesView)?.watchId ?: 0L != 0L }
            activity.onBackPressed()
            waitUntil { activity.screen is HomeView && "Energy" in texts(activity.screen) }
            // A second client of the account tags an article into Archive that is published an hour later.
            interpreter(Task.TagArticle(ArticleTagModel(emptyList(), 0, listOf(article.copy(articleId = 34))), 1, 13)).subscribe()
            standIn.clockOffset += 3700
            // A row counts when its name is followed directly by a text that parses as a positive
            // number, e.g. ["Energy", "2"].
            fun counted(row: String) = texts(activity.screen).windowed(2).any { it[0] == row && (it[1].toIntOrNull() ?: 0) > 0 }
            // Each pass moves the scheduler 15 seconds, so pending polls fire until Energy shows a
            // count.
            waitUntil {
                clock.advanceTimeBy(15, TimeUnit.SECONDS)
                counted("Energy")
            }
            toArchive()
            waitUntil { counted("Archive") }
        } finally {
            standIn.clockOffset = offset
            RxJavaHooks.reset()
        }
    }
}
