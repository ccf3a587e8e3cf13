/*
 * Checks the article pager. pagerAt opens a profile's list and clicks one row, and page reads the
 * pager page whose tag equals the current item. One test swipes to the next article and checks its
 * text and the toolbar's number. The other seeds tag use counts, then checks the quick tag
 * buttons, the More dialog's ordering and tagging through it. It also checks that a second tagging
 * rebuilds the menu with exactly one More button.
 */
package com.dralalix.android

import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.ListView
import com.dralalix.android.config.store
import com.dralalix.android.views.ArticleView
import com.dralalix.android.views.ArticleViewPager
import com.dralalix.android.views.ArticlesView
import com.dralalix.ui.views.DisableTouchViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PagerTest {
    private fun pagerAt(entry: String, position: Int): OpointActivity {
        val activity = home()
        activity.clickText(entry)
        waitUntil { (activity.screen as? ArticlesView)?.articleAdapter?.articles?.isNotEmpty() == true }
        val list = activity.findViewById<ListView>(R.id.articlesList)
        // getChildAt counts from the first visible row, so the position is right only for rows
        // shown at the top of a freshly opened list.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        waitUntil { activity.screen is ArticleViewPager }
        return activity
    }

    /**
     * The page can be null while the pager has not yet built the current item, which is why
     * callers use ?. on it.
     */
    private val OpointActivity.page get() = findViewById<DisableTouchViewPager>(R.id.articlePager).let { it.findViewWithTag<android.view.View>(it.currentItem) }

    @Test
    fun swipingShowsTheNextArticle() {
        val activity = pagerAt("Nordic elections", 0)
        waitUntil(seen = { activity.page?.let { texts(it) } }) { activity.page is ArticleView && "Valet närmar sig" in texts(activity.page) }
        activity.findViewById<DisableTouchViewPager>(R.id.articlePager).currentItem = 1
        waitUntil(seen = { activity.page?.let { texts(it) } }) { activity.page is ArticleView && "Valg i Danmark" in texts(activity.page) }
        // After moving to item 1 the subtitle reads "#2", so the toolbar numbers articles from
        // one.
        assertEquals("#2", activity.findViewById<Toolbar>(R.id.toolBar).subtitle)
    }

    @Test
    fun theButtonMenuTagsTheArticle() {
        // Use counts: Important 5, Follow up 0, Archive 4; the quick buttons are the tags used more than twice.
        repeat(5) { store.saveCountOfTag("11") }
        repeat(4) { store.saveCountOfTag("13") }
        // An untagged article: the dialog then sends one tag.
        val activity = pagerAt("Nordic elections", 1)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.fabMenu)
        fun buttons(label: String) = (0 until menu.childCount).map { menu.getChildAt(it) }
            .filter { it is FloatingActionButton && it.labelText == label }
        fun button(label: String) = buttons(label).firstOrNull()
        waitUntil { button(activity.getString(R.string.more)) != null }
        val quick = (0 until menu.childCount).map { menu.getChildAt(it) }.filterIsInstance<FloatingActionButton>()
            .map { it.labelText }.filter { it in listOf("Important", "Follow up", "Archive") }
        // Only tags used more than twice get quick buttons, in the menu's order; Follow up, with 0
        // uses, has none.
        assertEquals(listOf("Important", "Archive"), quick)
        button(activity.getString(R.string.more))!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Idling the main looper lets the dialog's list receive its rows before it is measured.
        ShadowLooper.idleMainLooper()
        val rows = dialog.recyclerView
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        // The dialog lists all three tags by use count, highest first: Important 5, Archive 4,
        // Follow up 0.
        assertEquals(listOf("Important", "Archive", "Follow up"), texts(rows))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // With one row selected, the positive button reads Submit.
        assertEquals("Submit", dialog.getActionButton(DialogAction.POSITIVE).text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil(seen = { texts(activity.page) }) { "Important" in texts(activity.page) }
        // The second tagging rebuilds the menu once: one More button is added, and the menu holds one.
        var added = 0
        // The listener is set only after the first tagging, so it counts only the More buttons
        // added by the second one.
        menu.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: android.view.View, child: android.view.View) {
                if ((child as? FloatingActionButton)?.labelText == activity.getString(R.string.more)) added++
            }
            override fun onChildViewRemoved(parent: android.view.View, child: android.view.View) {}
        })
        button("Archive")!!.performClick()
        waitUntil(seen = { texts(activity.page) }) { "Archive" in texts(activity.page) }
        // Idling runs any rebuild still queued on the main looper before the counts are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, added)
        assertEquals(1, buttons(activity.getString(R.string.more)).size)
    }
}
