package com.dralalix.android

import android.support.v7.widget.Toolbar
import android.widget.ListView
import com.dralalix.android.views.ArticleView
import com.dralalix.android.views.ArticleViewPager
import com.dralalix.android.views.ArticlesView
import com.dralalix.ui.views.DisableTouchViewPager
import org.junit.Assert.assertEquals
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
}
