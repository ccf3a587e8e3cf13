/*
 * Plays one video full screen. startVideoActivity packs the URL, a start position and a list of
 * named match positions into Intent extras, and onCreate unpacks them. A FensterVideoView plays
 * the video, while its state listener, a seek bar scaled to 0..1000 and a one-second Rx timer keep
 * the icon, progress and time labels in step. The controller overlay is faded in and out by
 * showControllers, toggleControllers and hideCotrollers, which coordinate through the shared flags
 * playing, animating, toggling and matchChoosing and switch immersive mode off and on. Controller
 * margins follow the soft navigation bar for the current orientation.
 */
package com.dralalix.android

import android.app.Activity
import android.content.res.Configuration
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import com.malmstein.fenster.play.FensterVideoStateListener
import com.malmstein.fenster.view.FensterVideoView
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.extensions.view.onClick
import com.dralalix.utils.bg
import com.dralalix.utils.listeners

import common.extensions.toFormatedTime
import common.views.showMatchesListDialog

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.article_video_full_screen.*

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers


/**
 * Intent extra keys shared by startVideoActivity and VideoPlayerActivity.onCreate.
 */
val VIDEO_URL = "videoUrl"
val VIDEO_SEEK = "videoSeek"
val VIDEO_MATCHES = "videoMatches"

/**
 * Matches are packed into one string of name|position pairs joined by commas, so A at 30 and B at
 * 95 become "A|30,B|95". An empty list gives an empty string, which makes onCreate hide the
 * matches button. Names must not contain ',' or '|', because onCreate splits on those characters.
 */
fun Context.startVideoActivity(videoUrl: String, videaSeek:Int, matches:List<MatcheWithPosition>){
    val matchesCoded = matches.map {
        "${it.name}|${it.videoPosition}"
    }.joinToString( separator = ","){it -> it}

    matchesCoded.bg("matches")

    val serviceIntent = Intent(this, VideoPlayerActivity::class.java).putExtra(VIDEO_URL, videoUrl).putExtra(VIDEO_SEEK,videaSeek).putExtra(VIDEO_MATCHES,matchesCoded)

    startActivity(serviceIntent)

}

class VideoPlayerActivity : Activity() {

    /**
     * Holds the start position from the intent, and after a playback error the last position;
     * hideCotrollers applies any non-zero value once and then resets it to 0.
     */
    var videoSeek = 0
    lateinit var videoUrl: String
    /**
     * Cleared on buffering, pausing or error and set again in onPlay and hideCotrollers; taps on
     * the video toggle the controls only while it is true.
     */
    var playing = true
    /**
     * True while the seek bar is being dragged; it blocks hideCotrollers and the delayed automatic
     * hide.
     */
    var matchChoosing = false
    /**
     * True while a controller fade runs, so showControllers does not start a second fade.
     */
    var animating = false;
    /**
     * Set while toggleControllers has shown the controls and its delayed hide is pending; it
     * blocks re-entry until cleared.
     */
    var toggling = false

    var matches: List<MatcheWithPosition> = listOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.article_video_full_screen)
        // Progress is in thousandths of the duration, so 0..1000 covers the whole video.
        seekBar.max = 1000
        enableImmersiveMode()
        backButton.onClick { finish() }
        intent.extras?.let { bundle ->
            videoUrl = bundle.getString(VIDEO_URL)
            videoUrl.bg("Video url")
            videoSeek = bundle.getInt(VIDEO_SEEK)
            // Matches come as "name|position" pairs separated by commas
            if (!bundle.getString(VIDEO_MATCHES).isBlank()) {
                // Each pair is split on '|' into name and position; a pair without '|' throws
                // IndexOutOfBoundsException on it[1].
                matches = bundle.getString(VIDEO_MATCHES).split(",")
                        .map { it -> it.split("|") }
                        .map { MatcheWithPosition(it[0], 0.0, it[1].toLong()) }
            } else {
                matchesButton.visibility = View.GONE
            }
            videoSeek.bg("seek")
            findFensterVideoView().setVideo(videoUrl, videoSeek)
            setupVideoController()
            findFensterVideoView().start()
            matchesButton.onClick {
                // After jumping to the chosen match, the time labels are refreshed at once, since
                // the timer only updates them while the video is playing.
                showMatchesListDialog(matches, { match ->
                    match.videoPosition.bg("default video position")
                    findFensterVideoView().seekToSeconds(match.videoPosition.toInt())
                    val currentPosition = findFensterVideoView().currentPosition
                    val duration = findFensterVideoView().duration
                    videoActualTime.text = currentPosition.toFormatedTime()
                    videoEndTime.text = duration.toFormatedTime()
                })
            }

        }

        // While playing, a tap pauses and shows the controls; clearing toggling first makes a
        // pending automatic hide skip and lets a later tap toggle again. Otherwise the tap resumes
        // through hideCotrollers.
        videoPlayPouseControl.onClick {
            if (playing) {
                toggling = false;
                showControllers()
            } else {
                hideCotrollers()
            }
        }

        // In landscape the width difference to the real display becomes the right margin, and in
        // portrait the height difference becomes the bottom margin, keeping the controls clear of
        // the navigation bar.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playVideoControllerMargin.layoutParams.let { params ->
                params as FrameLayout.LayoutParams
                params.bottomMargin = 0
                params.rightMargin = getSoftButtonsBarWidth()
                playVideoControllerMargin.layoutParams = params
            }
        } else {
            playVideoControllerMargin.layoutParams.let { params ->
                params as FrameLayout.LayoutParams
                params.bottomMargin = getSoftButtonsBarHeight()
                params.rightMargin = 0
                playVideoControllerMargin.layoutParams = params
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the activity pauses the video and leaves the controls shown, so the user comes
        // back to a paused player.
        showControllers()
    }

    /**
     * Pauses playback, swaps the icon to play (animated on API 21 and up, static before) and fades
     * the controls in over 300 ms unless a fade is already running. The layout-only flags bring
     * the system bars back while the content keeps its full-screen layout.
     */
    private fun showControllers() {
        if (Build.VERSION.SDK_INT > 20) {
            val drawable = getDrawable(R.drawable.pouse_to_play) as AnimatedVectorDrawable
            videoPlayPouseControl.setImageDrawable(drawable)
            drawable.start()

        } else {
            videoPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
        }
        findFensterVideoView().pause()
        playing = false
        if (!animating) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            play_video_controller_2.animate().alpha(1f).setDuration(300)
                    .listeners({}, {
                        videoPlayPouseControl.isClickable = true
                        animating = false
                    }, {}, {
                        videoPlayPouseControl.isClickable = false
                        animating = true
                    })
                    .withStartAction {
                        // Hidden controls are left GONE, so they are made visible as the fade
                        // starts.
                        play_video_controller_2.visibility = View.VISIBLE
                    }
                    .start()

        }
    }

    private fun setupVideoController() {
        findFensterVideoView().setOnPlayStateListener(object : FensterVideoStateListener {
            override fun onFirstVideoFrameRendered() {
                bg("video first frame")
            }

            // On an external error the play icon is shown and the video is reloaded at videoSeek;
            // the current position is then saved into videoSeek so that the next resume through
            // hideCotrollers seeks there.
            override fun onStopWithExternalError(errorType: Int): Boolean {
                bg("video error")
                if (Build.VERSION.SDK_INT > 20) {
                    val drawable = getDrawable(R.drawable.pouse_to_play) as AnimatedVectorDrawable
                    videoPlayPouseControl.setImageDrawable(drawable)
                    drawable.start()

                } else {
                    videoPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
                }
                playing = false
                findFensterVideoView().setVideo(videoUrl, videoSeek)
                videoSeek = findFensterVideoView().currentPosition

                return false
            }

            // Buffering swaps the play/pause button for the spinner and marks playback as stopped
            // until onPlay fires.
            override fun onBuffer() {
                bg("video buffer")
                playing = false
                progressVideo.visibility = View.VISIBLE
                videoPlayPouseControl.visibility = View.GONE
                seekBar.secondaryProgress = findFensterVideoView().bufferPercentage
            }

            // Each start of playback, including after buffering, hides the controls and restores
            // the button.
            override fun onPlay() {
                seekBar.progress = findFensterVideoView().currentPosition
                bg("video play")
                hideCotrollers()
                progressVideo.visibility = View.GONE
                videoPlayPouseControl.visibility = View.VISIBLE
                playing = true
            }

        })
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // When a drag ends while playing, the controls fade out after a 2-second delay and
            // immersive mode returns.
            override fun onStopTrackingTouch(p0: SeekBar?) {
                matchChoosing = false
                if (playing) {
                    play_video_controller_2.animate().alpha(0f).setDuration(300).setStartDelay(2000)
                            .withEndAction {
                                enableImmersiveMode()
                                play_video_controller_2.visibility = View.GONE
                            }
                            .start()
                }
                bg("hidding not selected")
            }

            override fun onProgressChanged(p0: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek, so the timer's own progress updates never cause a seek.
                if (!fromUser) {
                    return
                }
                // Converts thousandths into a position, computed in Long so that duration ×
                // progress cannot overflow Int: a duration of 120000 at progress 250 gives 30000.
                val seekDuration = findFensterVideoView().duration.toLong() * progress / 1000L
                seekDuration.bg("seeking")
                findFensterVideoView().seekTo(seekDuration.toInt())
                videoActualTime.text = seekDuration.toInt().toFormatedTime()
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                // Marks a drag in progress so that no hide or resume interferes with it.
                matchChoosing = true;
                bg("started not selected")

            }
        })


        // Refresh the seek bar and time labels once a second while playing
        Observable.interval(1000, TimeUnit.MILLISECONDS, Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (findFensterVideoView().isPlaying) {
                val progressDuration = findFensterVideoView().currentPosition
                val videoDuration = findFensterVideoView().duration
                // Position as thousandths of the duration, so 45000 of 90000 gives 500; the 1000L
                // keeps the product in Long.
                val progress = progressDuration * 1000L / videoDuration
                seekBar.progress.bg("current progress")
                seekBar.progress = progress.toInt()
                val percentage = findFensterVideoView().bufferPercentage
                // A buffer percentage of 0..100 is scaled by 10 to match the 0..1000 seek bar.
                seekBar.secondaryProgress = percentage * 10
                videoActualTime.text = progressDuration.toFormatedTime()
                videoEndTime.text = videoDuration.toFormatedTime()
                // At the end of the video the player is suspended and reloaded from the start, and
                // the icon switches to play.
                if (seekBar.progress == 1000) {
                    findFensterVideoView().suspend()
                    findFensterVideoView().setVideo(videoUrl)
                    if (Build.VERSION.SDK_INT > 20) {
                        val drawable = getDrawable(R.drawable.pouse_to_play) as AnimatedVectorDrawable
                        videoPlayPouseControl.setImageDrawable(drawable)
                        drawable.start()

                    } else {
                        videoPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
                    }
                }
            }
        }, {
            // An error only gets logged, and it terminates the timer stream.
            it.bg("error")
        })
        // Returning false leaves the touch unconsumed, so it still reaches other handlers.
        play_video_controller_2.setOnTouchListener { v, event ->
            bg("touch")
            false
        }


        // Taps on the video or its container show the controls only while playing; when paused,
        // the controls are already shown.
        findFensterVideoView().onClick {
            if (playing) {
                toggleControllers()
            }
        }


        articleVideoContainer.onClick {
            if (playing)
                toggleControllers()
        }
    }

    /**
     * Shows the controls with a 100 ms fade and checks 4 seconds after the fade ends whether to
     * hide them. The hide runs only if no drag is in progress, playback continues and toggling is
     * still set. If the check fails, toggling stays set and further calls are ignored until
     * hideCotrollers or the play/pause tap clears it.
     */
    private fun toggleControllers() {
        if (!toggling) {
            toggling = true
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            play_video_controller_2.animate().alpha(1f).setDuration(100)
                    .listeners({}, {
                        videoPlayPouseControl.isClickable = true
                        animating = false
                    }, {}, {
                        videoPlayPouseControl.isClickable = false
                        animating = true
                    })
                    .withStartAction {
                        play_video_controller_2.visibility = View.VISIBLE
                    }
                    .withEndAction {
                        // Hide the controllers again after a pause unless the user is seeking
                        Handler().postDelayed({
                            if (!matchChoosing && playing && toggling) {
                                play_video_controller_2.animate().alpha(0f).setDuration(300).setStartDelay(200)
                                        .listeners({}, { toggling = false }, {}, {})
                                        .withEndAction {
                                            enableImmersiveMode()
                                            play_video_controller_2.visibility = View.GONE
                                        }
                                        .start()
                            }
                        }, 4000)
                    }
                    .start()
        }
    }

    /**
     * Resumes playback and fades the controls out after a 600 ms delay, and skips all of it while
     * the seek bar is being dragged. Clearing animating and toggling first makes a pending
     * automatic hide skip and lets the next tap show the controls again.
     */
    private fun hideCotrollers() {
        animating = false
        toggling = false
        if (!matchChoosing) {
            if (Build.VERSION.SDK_INT > 20) {
                val drawable = getDrawable(R.drawable.play_to_pouse) as AnimatedVectorDrawable
                videoPlayPouseControl.setImageDrawable(drawable)
                drawable.start()

            } else {
                videoPlayPouseControl.setImageResource(R.drawable.ic_action_av_pause)
            }
            findFensterVideoView().start()
            // A non-zero videoSeek, whether from the intent or saved after an error, is applied
            // once through seekToSeconds and then cleared.
            if (videoSeek > 0) {
                findFensterVideoView().seekToSeconds(videoSeek)
                videoSeek = 0
            }
            playing = true
            play_video_controller_2.animate().alpha(0f).setDuration(300).setStartDelay(600)
                    .listeners({}, { videoPlayPouseControl.isClickable = true }, {},
                            { videoPlayPouseControl.isClickable = false })
                    .withEndAction {
                        enableImmersiveMode()
                        play_video_controller_2.visibility = View.GONE
                    }
                    .start()

        }
    }

    /**
     * Looks the video view up on every call instead of caching it.
     */
    fun findFensterVideoView(): FensterVideoView {
        return findViewById(R.id.play_video_texture) as FensterVideoView
    }

    /**
     * Hides the status and navigation bars, and on API 21 and up also paints the navigation bar
     * black and adds sticky immersive mode. When the reported visibility is 0, the controls are
     * shown through toggleControllers, whose toggling guard stops re-entry when toggleControllers
     * itself revealed the bars.
     */
    fun enableImmersiveMode() {
        val decorView = window.decorView
        val i: Int
        if (Build.VERSION.SDK_INT > 20) {
            window.navigationBarColor = Color.BLACK
            i = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            i = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.decorView.systemUiVisibility = i
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility == 0) {
                toggleControllers()
            }
        }
    }

    /**
     * Height of the system bar area outside the app window, taken as real display height minus
     * usable height: 1920 − 1794 = 126. It returns 0 when the two match or on API below 16.
     */
    private fun getSoftButtonsBarHeight(): Int {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= 16) {
            windowManager.defaultDisplay.getMetrics(metrics)
            val actualHeight: Int = metrics.heightPixels
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val realHeight: Int = metrics.heightPixels
            if (realHeight > actualHeight) {
                return realHeight - actualHeight
            }
        }
        return 0
    }

    /**
     * Same measure across the width, used as the right margin in landscape.
     */
    private fun getSoftButtonsBarWidth(): Int {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= 16) {
            windowManager.defaultDisplay.getMetrics(metrics)
            val actualWidth: Int = metrics.widthPixels
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val realWidth: Int = metrics.widthPixels
            if (realWidth > actualWidth) {
                return realWidth - actualWidth
            }
        }
        return 0
    }


    /**
     * Reapplies the margins from onCreate on an orientation change; any orientation other than
     * landscape or portrait leaves them as they are.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newConfig.let {
            if (it.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playVideoControllerMargin.layoutParams.let { params ->
                    params as FrameLayout.LayoutParams
                    params.bottomMargin = 0
                    params.rightMargin = getSoftButtonsBarWidth()
                    playVideoControllerMargin.layoutParams = params
                }
            } else if (it.orientation == Configuration.ORIENTATION_PORTRAIT) {
                playVideoControllerMargin.layoutParams.let { params ->
                    params as FrameLayout.LayoutParams
                    params.bottomMargin = getSoftButtonsBarHeight()
                    params.rightMargin = 0
                    playVideoControllerMargin.layoutParams = params
                }
            }
        }
    }
}
