package com.dralalix.android

import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.dralalix.android.views.ArticleRadioView
import com.dralalix.android.views.ArticleVideoView
import com.dralalix.android.views.ArticleViewPager
import com.dralalix.android.views.ArticlesView
import com.dralalix.ui.views.DisableTouchViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class MediaTest {
    /** Opens the pager on the first article of the given media type in the profile's list. */
    private fun pageOf(profile: String, media: String): android.view.View {
        val activity = home()
        activity.clickText(profile)
        waitUntil { (activity.screen as? ArticlesView)?.articleAdapter?.articles?.isNotEmpty() == true }
        val position = (activity.screen as ArticlesView).articleAdapter.articles.indexOfFirst { it.mediaType == media }
        val list = activity.findViewById<ListView>(R.id.articlesList)
        list.setSelection(position)
        waitUntil { list.getChildAt(position - list.firstVisiblePosition) != null }
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, 0)
        waitUntil { activity.screen is ArticleViewPager }
        val pager = activity.findViewById<DisableTouchViewPager>(R.id.articlePager)
        waitUntil { pager.findViewWithTag<android.view.View>(position) != null }
        return pager.findViewWithTag(position)
    }

    @Test
    fun aTvArticlePlaysInTheVideoPlayerAndJumpsToAMatch() {
        val page = pageOf("Nordic elections", "TV") as ArticleVideoView
        assertEquals(2, page.findViewById<ListView>(R.id.articleVideoMatches).adapter.count)
        page.findViewById<android.view.View>(R.id.video_play_button).performClick()
        val intent = shadowOf(page.activity()).nextStartedActivity
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(VIDEO_URL)), ShadowMediaPlayer.MediaInfo(900_000, 0))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        waitUntil { player.findFensterVideoView().isPlaying }
        player.findViewById<android.view.View>(R.id.matchesButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val rows = dialog.recyclerView
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil(seen = { player.findFensterVideoView().currentPosition }) { player.findFensterVideoView().currentPosition in 300_000..310_000 }
    }

    @Test
    fun aRadioArticlePlaysInItsAudioView() {
        val page = pageOf("Oil and gas", "RADIO") as ArticleRadioView
        assertEquals(2, page.findViewById<ListView>(R.id.radioMatches).adapter.count)
        val url = (page.activity().screen as ArticleViewPager).adapter.articles.articles.first { it.mediaType == "RADIO" }.videoPreviewUrl()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(300_000, 0))
        page.findViewById<android.view.View>(R.id.radioPlayPouseControl).performClick()
        waitUntil { page.preparing && page.playing }
        page.findViewById<android.view.View>(R.id.radioPlayPouseControl).performClick()
        assertFalse(page.playing)
    }

    private fun android.view.View.activity() = context as OpointActivity
}
