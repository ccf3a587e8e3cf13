/*
 * Checks that Back walks the screen history and that both the history and the current screen
 * survive activity recreation. The activity is built through its own controller instead of
 * start(), so the test can call recreate() and reach each new instance.
 */
package com.dralalix.android

import android.support.v7.widget.Toolbar
import android.widget.EditText
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.SearchView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class BackTest {
    @Test
    fun backWalksTheHistoryWhichSurvivesRecreation() {
        signIn()
        // Same provider setup as start(), which is skipped because recreate() needs the
        // controller.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dralalix.android.com.squareup.picasso")
        val controller = Robolectric.buildActivity(OpointActivity::class.java).setup()
        var activity = controller.get()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is SearchView }
        activity.findViewById<EditText>(R.id.toolbarSearch).setText("oil")
        activity.findViewById<android.view.View>(R.id.toolbarAdd).performClick()
        activity.findViewById<android.view.View>(R.id.searchLanguageItem).performClick()
        // Tapping the language item leaves Search, which puts Search in the history for Back to
        // return to.
        waitUntil { activity.screen !is SearchView }
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }

        activity = controller.recreate().get()
        waitUntil { activity.screen is SearchView && "oil" in texts(activity.screen) }
        // A search result keeps its title, its menu and its way back across recreation.
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        // The lambda reads the activity variable at each call, so after recreate() it finds the
        // new activity's toolbar.
        val toolbar = { activity.findViewById<Toolbar>(R.id.toolBar) }
        waitUntil { activity.screen is ArticlesView && toolbar().menu.findItem(R.id.newProfile) != null }
        val title = toolbar().title
        activity = controller.recreate().get()
        waitUntil { activity.screen is ArticlesView && toolbar().menu.findItem(R.id.newProfile) != null }
        assertEquals(title, toolbar().title)
        // Three presses: back to Search, back to Home, then past Home, which finishes the
        // activity.
        activity.onBackPressed()
        waitUntil { activity.screen is SearchView }
        activity.onBackPressed()
        waitUntil { activity.screen is HomeView }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
