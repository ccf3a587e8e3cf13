/*
 * Drives the app under Robolectric to check how media articles play. pageOf opens a profile's
 * article list, clicks a row counted from the first article of one media type, and returns the
 * page of that article from the pager. The TV test takes the intent that the play button starts
 * and registers its URL with ShadowMediaPlayer so the shadow player knows the stream. It then
 * builds VideoPlayerActivity from that intent and seeks through the matches dialog. The radio test
 * rebuilds the pages through the button menu, then checks that playback waits for the swipe and
 * that a failed prepare can be retried.
 */
package com.dralalix.android

import android.media.MediaPlayer
import android.widget.ListView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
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
    /**
     * Opens the pager so many pages after the first article of the given media type in the
     * profile's list, and gives that article's page.
     */
    private fun pageOf(profile: String, media: String, after: Int = 0): android.view.View {
        val activity = home()
        activity.clickText(profile)
        waitUntil { (activity.screen as? ArticlesView)?.articleAdapter?.articles?.isNotEmpty() == true }
        // indexOfFirst gives -1 when no article has this media type, so later rows and tags are
        // counted from -1.
        val position = (activity.screen as ArticlesView).articleAdapter.articles.indexOfFirst { it.mediaType == media }
        val shown = position + after
        val list = activity.findViewById<ListView>(R.id.articlesList)
        list.setSelection(shown)
        // ListView children are numbered from the first visible row: with shown 12 and
        // firstVisiblePosition 10 the row is child 2.
        waitUntil { list.getChildAt(shown - list.firstVisiblePosition) != null }
        list.performItemClick(list.getChildAt(shown - list.firstVisiblePosition), shown, 0)
        waitUntil { activity.screen is ArticleViewPager }
        val pager = activity.findViewById<DisableTouchViewPager>(R.id.articlePager)
        // Pager pages carry their adapter position as tag. The page returned is the media
        // article's own, not the clicked one, so with after = 1 it is the neighbour page built
        // beside it.
        waitUntil { pager.findViewWithTag<android.view.View>(position) != null }
        return pager.findViewWithTag(position)
    }

    @Test
    fun aTvArticlePlaysInTheVideoPlayerAndJumpsToAMatch() {
        val page = pageOf("Nordic elections", "TV") as ArticleVideoView
        assertEquals(2, page.findViewById<ListView>(R.id.articleVideoMatches).adapter.count)
        page.findViewById<android.view.View>(R.id.video_play_button).performClick()
        val intent = shadowOf(page.activity()).nextStartedActivity
        // MediaInfo gives the shadow player a duration of 900000 ms (15 minutes) for this URL and
        // a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(VIDEO_URL)), ShadowMediaPlayer.MediaInfo(900_000, 0))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        waitUntil { player.findFensterVideoView().isPlaying }
        player.findViewById<android.view.View>(R.id.matchesButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val rows = dialog.recyclerView
        // A RecyclerView makes no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition returns null before that.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Row 1 of the matches is expected to seek to between 300000 and 310000 ms, that is 5:00
        // to 5:10 into the video.
        waitUntil(seen = { player.findFensterVideoView().currentPosition }) { player.findFensterVideoView().currentPosition in 300_000..310_000 }
    }

    @Test
    fun aRadioArticlePlaysInItsAudioView() {
        // Opened on the page after it, the radio page stays quiet until it is swiped to, also once
        // the pages are made again by switching to the original text and back.
        val activity = pageOf("Oil and gas", "RADIO", after = 1).activity()
        val pager = activity.findViewById<DisableTouchViewPager>(R.id.articlePager)
        val menu = activity.findViewById<FloatingActionMenu>(R.id.fabMenu)
        // Switching to the original text and back rebuilds the pager pages, so the later checks
        // run on freshly made pages.
        for (label in listOf(R.string.original_text, R.string.opoint_text)) {
            fun button() = (0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { (it as? FloatingActionButton)?.labelText == activity.getString(label) }
            waitUntil { button() != null }
            button()!!.performClick()
        }
        // The pager was opened one page after the radio article, so the radio page sits one
        // position before the current item.
        val position = pager.currentItem - 1
        waitUntil { pager.findViewWithTag<android.view.View>(position) is ArticleRadioView }
        val page = pager.findViewWithTag<ArticleRadioView>(position)
        assertFalse(page.keepScreenOn)
        pager.currentItem = position
        waitUntil { page.keepScreenOn }
        assertEquals(2, page.findViewById<ListView>(R.id.radioMatches).adapter.count)
        // The stream URL is taken from the first RADIO article in the pager's adapter, the same
        // one the shadow player is told about.
        val url = (page.activity().screen as ArticleViewPager).adapter.articles.articles.first { it.mediaType == "RADIO" }.videoPreviewUrl()
        val control = page.findViewById<android.view.View>(R.id.radioPlayPouseControl)
        // A stream that fails to prepare gives the control back, and the next tap loads it again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(300_000, -1))
        control.performClick()
        // The error listener is fired by hand, because the shadow player reports nothing on its
        // own for this stream.
        shadowOf(page.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(android.view.View.VISIBLE, control.visibility)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(300_000, 0))
        control.performClick()
        // The check passes only once the page reports both preparing and playing; the next tap on
        // the control must then stop playback.
        waitUntil { page.preparing && page.playing }
        control.performClick()
        assertFalse(page.playing)
    }

    /**
     * The cast holds only for views whose context is the OpointActivity that inflated them.
     */
    private fun android.view.View.activity() = context as OpointActivity
}
