/*
 * Drives the article list screen under AppTestRunner. Each test reaches a list from Home or Search
 * by tapping texts and menu items, then checks sorting, drag reordering, paging, deletion and
 * saving a search as a profile against what the test API server returns. Requests answer on io
 * threads, so every step that changes the screen is followed by waitUntil on the visible state
 * instead of a fixed pause.
 */
package com.dralalix.android

import android.os.SystemClock
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ListView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.HomeView
import com.dralalix.android.views.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(AppTestRunner::class)
class ArticlesTest {
    /**
     * Opens Home, taps the profile or tag named entry and returns only once the ArticlesView holds
     * at least one article, so callers can read heads at once.
     */
    private fun articlesOf(entry: String): OpointActivity {
        val activity = home()
        activity.clickText(entry)
        waitUntil { (activity.screen as? ArticlesView)?.articleAdapter?.articles?.isNotEmpty() == true }
        return activity
    }

    /**
     * Headlines in the adapter's current order; the cast fails if the screen is not an
     * ArticlesView.
     */
    private val OpointActivity.heads get() = (screen as ArticlesView).articleAdapter.articles.map { it.head }

    private fun OpointActivity.menu() = findViewById<Toolbar>(R.id.toolBar).menu

    @Test
    fun aTagListsItsArticlesAndSortsThem() {
        val activity = articlesOf("Important")
        val tagged = listOf("Oil price rises after North Sea outage", "Evening news: energy debate",
            "Baltic energy grid links to Finland", "Norway election: turnout record")
        assertEquals(tagged, activity.heads.filter { it in tagged })
        // The sort items appear in the toolbar menu only after the list loads, so the test waits
        // for sortDateA before using it.
        waitUntil { activity.menu().findItem(R.id.sortDateA) != null }
        assertEquals("Sort", activity.menu().findItem(R.id.sortMenu).title)
        activity.menu().performIdentifierAction(R.id.sortDateA, 0)
        waitUntil(seen = { activity.heads }) { activity.heads.first() == "Norway election: turnout record" }
        // Dragging is turned on from the menu, and the second row is dragged by its handle below the third.
        activity.menu().performIdentifierAction(R.id.sortCustom, 0)
        ShadowLooper.idleMainLooper()
        // The expected order moves the head at index 1 to index 2, e.g. [a, b, c, d] becomes [a,
        // c, b, d].
        val expected = activity.heads.toMutableList().apply { add(2, removeAt(1)) }
        val list = activity.findViewById<ListView>(R.id.articlesList)
        // Children are indexed from the first visible row, so subtracting firstVisiblePosition
        // picks the view for adapter position 1.
        val row = list.getChildAt(1 - list.firstVisiblePosition)
        val handle = row.findViewById<android.view.View>(R.id.dragHandler)
        // The touch point is the handle's horizontal centre, 2 px below its top in list
        // coordinates, so the down event lands on the handle.
        val (x, y) = handle.left + handle.width / 2f to row.top + handle.top + 2f
        // The finger moves in steps to 30 px past one row height, into the third row, and lifts
        // there; each event is recycled after dispatch.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to row.height / 2f,
            MotionEvent.ACTION_MOVE to row.height + 30f, MotionEvent.ACTION_UP to row.height + 30f).forEach { (action, dy) ->
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y + dy, 0).also { list.dispatchTouchEvent(it) }.recycle()
        }
        assertEquals(expected, activity.heads)
        // The new order is sent 50 ms after the drop.
        val sent = System.currentTimeMillis() + 1000
        // Waiting a full second, well past that delay, before leaving means the reopened list
        // shows the order the server stored.
        waitUntil { System.currentTimeMillis() > sent }
        activity.onBackPressed()
        waitUntil { activity.screen is HomeView }
        activity.clickText("Important")
        waitUntil(seen = { activity.heads }) { activity.heads == expected }
    }

    @Test
    fun theEndOfTheListLoadsTheNextPage() {
        val activity = articlesOf("Energy")
        assertEquals(10, activity.heads.size)
        val list = activity.findViewById<ListView>(R.id.articlesList)
        // The first page holds 10 articles; selecting the last row scrolls to the end, which
        // requests more.
        list.setSelection(list.adapter.count - 1)
        waitUntil(seen = { activity.heads.size }) { activity.heads.size > 10 }
        // No head may repeat, so the next page must not overlap the first.
        assertEquals(activity.heads.size, activity.heads.distinct().size)
    }

    @Test
    fun chosenArticlesAreDeleted() {
        val activity = articlesOf("Wind power")
        val first = activity.heads.first()
        activity.findViewById<ListView>(R.id.articlesList).setItemChecked(0, true)
        // The Delete action is looked up in the window's decor view, so the test waits for it to
        // appear after the row is checked.
        waitUntil { activity.window.decorView.findViewById<android.view.View>(R.id.delete) != null }
        val delete = activity.window.decorView.findViewById<android.widget.TextView>(R.id.delete)
        assertEquals("Delete", delete.text.toString())
        delete.performClick()
        waitUntil(seen = { activity.heads }) { first !in activity.heads }
    }

    @Test
    fun aSearchIsSavedAsANewProfile() {
        signIn()
        val activity = start()
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is SearchView }
        activity.findViewById<EditText>(R.id.toolbarSearch).setText("turnout")
        activity.findViewById<android.view.View>(R.id.toolbarAdd).performClick()
        // The first fab tap opened Search; after the query is added, this tap runs it and leads to
        // an ArticlesView with a newProfile item.
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        waitUntil { activity.screen is ArticlesView && activity.menu().findItem(R.id.newProfile) != null }
        activity.menu().performIdentifierAction(R.id.newProfile, 0)
        // The newProfile item opens a MaterialDialog with a text input; its positive button saves
        // the name, which then becomes the toolbar title and a row on Home.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.inputEditText!!.setText("Turnout")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil { activity.findViewById<Toolbar>(R.id.toolBar).title == "Turnout" }
        activity.onBackPressed()
        waitUntil { activity.screen is HomeView && "Turnout" in texts(activity.screen) }
    }
}
