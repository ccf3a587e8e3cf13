package com.dralalix.android

import android.support.v7.widget.Toolbar
import android.widget.ListView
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
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        waitUntil { activity.screen is ArticleViewPager }
        return activity
    }

    private val OpointActivity.page get() = findViewById<DisableTouchViewPager>(R.id.articlePager).let { it.findViewWithTag<android.view.View>(it.currentItem) }

    @Test
    fun swipingShowsTheNextArticle() {
        val activity = pagerAt("Nordic elections", 0)
        waitUntil(seen = { activity.page?.let { texts(it) } }) { activity.page is ArticleView && "Valet närmar sig" in texts(activity.page) }
        activity.findViewById<DisableTouchViewPager>(R.id.articlePager).currentItem = 1
        waitUntil(seen = { activity.page?.let { texts(it) } }) { activity.page is ArticleView && "Valg i Danmark" in texts(activity.page) }
        assertEquals("#2", activity.findViewById<Toolbar>(R.id.toolBar).subtitle)
    }

    @Test
    fun theButtonMenuTagsTheArticle() {
        val activity = pagerAt("Nordic elections", 0)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.fabMenu)
        fun button(label: String) = (0 until menu.childCount).map { menu.getChildAt(it) }
            .firstOrNull { it is FloatingActionButton && it.labelText == label }
        waitUntil { button(activity.getString(R.string.more)) != null }
        button(activity.getString(R.string.more))!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        ShadowLooper.idleMainLooper()
        val rows = dialog.recyclerView
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        assertEquals(listOf("Important", "Follow up", "Archive"), texts(rows))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil(seen = { texts(activity.page) }) { "Important" in texts(activity.page) }
    }
}
