package com.dralalix.android

import android.support.v7.widget.RecyclerView
import com.dralalix.android.views.ArticlesView
import com.dralalix.android.views.HomeView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class HomeTest {
    private fun home(): OpointActivity {
        signIn()
        val activity = start()
        waitUntil { (activity.findViewById<RecyclerView>(R.id.mainList)?.adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    @Test
    fun aProfileOpensItsArticles() {
        val activity = home()
        activity.clickText("Wind power")
        waitUntil { activity.screen is ArticlesView && "Vindkraft: ny park i nord" in texts(activity.screen) }
        assertTrue(texts(activity.screen).none { it.contains("election", ignoreCase = true) })
    }
}
