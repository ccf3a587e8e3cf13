/*
 * Plays an article's audio preview through a MediaPlayer inside a custom layout, with a play/pause
 * control, a seek bar, a source picker for alternative articles, tag chips and a list of match
 * positions. show stores the model and picks the main or an alternative article; loadArticle fills
 * tags and matches for it and then calls showing, which builds a fresh player, wires the listeners
 * and binds a one-second timer that mirrors the playback position onto the seek bar. The flags
 * playing, preparing and preparedAsync are shared by the click handlers, the player callbacks and
 * onPause. hidding clears these flags, the player and the screen-on flag together. model must be
 * set before loadArticle runs, because tag names are resolved against model.tags.
 */
package com.dralalix.android.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.AnimatedVectorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.TextView
import com.dralalix.android.R
import com.dralalix.android.model.Article
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.afterMeasure
import com.dralalix.extensions.view.inflate
import com.dralalix.extensions.view.onClick
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.utils.bg
import common.extensions.elapsedTime
import common.extensions.resourceColor
import common.extensions.toFormatedTime
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.article_radio_view.view.*
import opoint.screens.ArticleModel
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ArticleRadioView(context: Context, attrs: AttributeSet): RxLayout(context, attrs) {
    lateinit var currentArticle: Article
    lateinit var model: ArticleModel

    /**
     * Ticks every second on a new thread and moves each tick to the main thread, where the seek
     * bar and labels may be touched; nothing emits until the observable is passed to bind in
     * showing. Position becomes a whole percent with Long math: 45000 ms of 180000 ms gives
     * 4500000 / 180000 = 25.
     */
    var timer = Observable.interval(1000, TimeUnit.MILLISECONDS, Schedulers.newThread()).
            observeOn(AndroidSchedulers.mainThread()).
            doOnNext {
                if (player!!.isPlaying) {
                    var actualPosition = player?.currentPosition ?: 0
                    var duration = player?.duration ?: 0
                    var actualPositionPercent = (actualPosition * 100L) / duration
                    radioSeekBar.progress =  actualPositionPercent.toInt()
                    radioSeekBar.secondaryProgress
                    radioActualTime.text = actualPosition.toFormatedTime()
                    radioEndTime.text = duration.toFormatedTime()

                    // Reaching 100 fires the control's click; with the player prepared and
                    // playing, that takes the pause branch, so the icon goes back to play at the
                    // end of the track.
                    if(radioSeekBar.progress == 100) {
                        radioPlayPouseControl.performClick()
                    }
                }
            }


    override fun onFinishInflate() {
        super.onFinishInflate()
        /**
         *  Pins the source count view to its larger measured dimension.
         */
        articleRadioSourceCount.afterMeasure { height, width ->
            var v = articleRadioSourceCount
            var params = v.layoutParams
            // A measure of height 48 and width 30 writes only params.height = 48; the other
            // dimension keeps whatever the params already held.
            if (height > width)
                params.height = height
            else
                params.width = width
            // Assigning the params back makes the view lay itself out again with the new size.
            v.layoutParams = params
        }
    }

    /**
     * preparing turns true in the prepared callbacks and on a match tap, and switches the control
     * into play/pause toggling; preparedAsync marks that a source was set and prepareAsync called;
     * playing tracks which icon is shown.
     */
    var playing = false
    var preparing = false
    var preparedAsync = false
    var player: MediaPlayer? = null

    /**
     * Tears playback down and returns the view to its idle look; it reads currentArticle.head, so
     * currentArticle must already be set.
     */
    fun hidding() {
        this.bg("stoping ${currentArticle.head}")
        detached.onNext(Unit)
        var p = player
        // A playing player is stopped and reset before release, while an idle or unprepared one is
        // only released; either way player ends up null.
        if (p != null && p.isPlaying) {
            p.stop()
            p.reset()
            p.release()
            player = null
        } else {
            player?.release()
            player = null
        }
        playing = false
        preparing = false
        preparedAsync = false
        // API 21 and later use vector drawables; older releases fall back to the bitmap action
        // icons.
        if(Build.VERSION.SDK_INT > 20)
            radioPlayPouseControl.setImageResource(R.drawable.play_vector)
        else
            radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
        radioSeekBar.progress = 0
        radioSeekBar.secondaryProgress = 0
        radioActualTime.text = 0.toFormatedTime()
        radioEndTime.text = 0.toFormatedTime()
        // Removes the same onPause object that showing registered.
        activity.removePauseBehaviour(onPause)
        keepScreenOn = false
    }

    /**
     * Builds a new player and wires every control to it; loadArticle calls it last. Playback does
     * not start here: the first tap on the control sets the source and prepares it.
     */
    fun showing() {
        keepScreenOn = true
        player?.release()
        player = null
        player = MediaPlayer()
        // Once preparation completes, playback starts at once and the error handler is swapped for
        // one that fires the control's click.
        player?.setOnPreparedListener {
            preparing = true
            radioPlayPouseControl.visibility = View.VISIBLE
            progressRadio.visibility = View.GONE
            playing = true
            if(Build.VERSION.SDK_INT > 20)
                radioPlayPouseControl.setImageResource(R.drawable.pouse_vector)
            else
                radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_pause)
            player?.start()
            player?.setOnErrorListener { mediaPlayer: MediaPlayer, i: Int, i1: Int ->
                this.bg("Error i(${i}), y(${i1})")
                radioPlayPouseControl.performClick()
                true}
        }

        // A failed preparation puts the control back and lets the next tap load the source again.
        player?.setOnErrorListener { mediaPlayer: MediaPlayer, _: Int, _: Int ->
            mediaPlayer.reset()
            preparedAsync = false
            radioPlayPouseControl.visibility = View.VISIBLE
            progressRadio.visibility = View.GONE
            true}

        radioSeekBar.progress = 0
        radioSeekBar.secondaryProgress = 0
        radioActualTime.text = 0.toFormatedTime()
        radioEndTime.text = 0.toFormatedTime()
        // Set before any data source, because MediaPlayer needs the stream type before prepare.
        player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // The timer goes to bind with an empty handler, because its work sits in doOnNext.
        this.bind(timer) {}

        radioPlayPouseControl.onClick {
            // After preparation each tap toggles play and pause, animating the icon between the
            // two. Before preparation a tap loads the source at most once and shows the progress
            // spinner in place of the button.
            if(preparing) {
                if(!playing) {
                    playing = true
                    // context.getDrawable and AnimatedVectorDrawable exist only from API 21, hence
                    // the check.
                    if(Build.VERSION.SDK_INT > 20) {
                        val drawable = context.getDrawable(R.drawable.play_to_pouse) as AnimatedVectorDrawable
                        radioPlayPouseControl.setImageDrawable(drawable)
                        drawable.start()
                    } else
                        radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_pause)
                    if(preparedAsync) {
                        player?.start()
                    }
                    // Returning false leaves the error unhandled, which MediaPlayer follows by
                    // calling its completion listener.
                    player?.setOnErrorListener { mediaPlayer: MediaPlayer, i: Int, i1: Int ->
                        this.bg("Error i(${i}), y(${i1})")
                        playing = false
                        if(Build.VERSION.SDK_INT > 20) {
                            val drawable = context.getDrawable(R.drawable.pouse_to_play) as AnimatedVectorDrawable
                            radioPlayPouseControl.setImageDrawable(drawable)
                            drawable.start()
                        } else
                            radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
                        false}
                } else {
                    playing = false
                    if (Build.VERSION.SDK_INT > 20) {
                        val drawable = context.getDrawable(R.drawable.pouse_to_play) as AnimatedVectorDrawable
                        radioPlayPouseControl.setImageDrawable(drawable)
                        drawable.start()
                    } else
                        radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
                    player?.pause()
                }
            } else {
                // preparedAsync stops a second setDataSource on the same player, which MediaPlayer
                // would refuse with an IllegalStateException.
                if(!preparedAsync) {
                    player?.setDataSource(currentArticle.videoPreviewUrl())
                    player?.prepareAsync()
                    preparedAsync = true
                }
                radioPlayPouseControl.visibility = View.GONE
                progressRadio.visibility = View.VISIBLE
            }
        }
        // MediaPlayer reports buffering as a 0 to 100 percent, the seek bar's own scale, so the
        // value goes straight into secondaryProgress.
        player?.setOnBufferingUpdateListener { mediaPlayer: MediaPlayer, i: Int ->
            radioSeekBar.secondaryProgress = i
        }

        radioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromuser: Boolean) {
                // Only drags by the user seek, so the timer's own progress updates do not loop
                // back into seekTo.
                if (!fromuser) return
                // Percent back to milliseconds: progress 25 of a 180000 ms track gives 180000 * 25
                // / 100 = 45000.
                val destination = ((player?.duration ?: 0) * progress / 100).toLong()
                player?.seekTo(destination.toInt())
                radioActualTime.text = destination.toInt().toFormatedTime()
            }
        })

        // Registers onPause with the activity; hidding removes it.
        activity.addPauseBehaviour(onPause)
    }

    /**
     * Assigns model before any loadArticle call, since tag resolution reads model.tags.
     */
    fun show(model: ArticleModel) {
        player?.release()
        player = MediaPlayer()
        this.model = model
        // A kept selection applies only to the same article; another article starts at its main entry.
        if(articleRadioSpinner.selectedIndex == 0 || model.article.alternativeArticles.none { it.articleId == currentArticle.articleId }) {
            loadArticle(model.article)
            var list = ArrayList<String>()
            // Spinner row 0 is the main article and row n is alternativeArticles[n - 1], the same
            // mapping used by the click listener and the else branch below.
            list.add(context.getString(R.string.source_date_text, model.article.source, model.article.created.elapsedTime(), model.article.mediaType))
            model.article.alternativeArticles.forEach {
                list.add(context.getString(R.string.source_date_text, it.source, it.created.elapsedTime(), it.mediaType))
            }
            articleRadioSpinner.attachDataSource(list)

            articleRadioSpinner.addOnItemClickListener(object : AdapterView.OnItemClickListener{
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if(position == 0) {
                        loadArticle(model.article)
                    } else {
                        loadArticle(model.article.alternativeArticles[position - 1])
                    }
                }
            })
        } else {
            loadArticle(model.article.alternativeArticles[articleRadioSpinner.selectedIndex-1])
        }

        // Counts the main article plus its alternatives, so two alternatives show 3.
        articleRadioSourceCount.text = (1 + model.article.alternativeArticles.size).toString()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window stops and releases the player and resets the flags through hidding.
        hidding()
        keepScreenOn = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Kept in a property so showing and hidding give the activity the same object. It acts only
     * while playing and sets the static play icon without animation.
     */
    var onPause = {
        if (playing) {
            player?.pause()
            playing = false
            if (Build.VERSION.SDK_INT > 20)
                radioPlayPouseControl.setImageResource(R.drawable.play_vector)
            else
                radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_play_arrow)
        }
    }

    /**
     * Switches playback to another article: tears down any current player, rebuilds tags and the
     * match list, then calls showing, which replaces the player created here with yet another one.
     */
    fun loadArticle(article: Article) {
        currentArticle = article
        if (player != null) hidding()
        player = MediaPlayer()
        if (article.tags.isEmpty()) {
            articleRadioTags.visibility = View.GONE
        } else {
            articleRadioTags.visibility = View.VISIBLE
            articleRadioTags.removeAllViews()
            // Each article tag maps to the last model tag with the same id; unmatched ids drop out
            // and the rest sort by name. Article tags with ids 3 and 7 against model tags holding
            // only 3 yield one chip.
            article.tags.map { articleTag ->
                model.tags.filter { modelTag ->
                    modelTag.id == articleTag.id
                }.lastOrNull()
            }.filterNotNull().sortedBy { it.name }.forEach { tag ->
                val tagView = articleRadioTags.inflate(R.layout.tag_textview)
                val tagText = tagView.findViewById(R.id.tagText) as TextView
                tagText.text = tag.name
                tagText.setTextColor(Color.parseColor(tag.color.resourceColor()))
                // The tag colour tints both the text and the background drawable; SRC_ATOP keeps
                // the drawable's shape.
                tagText.background.setColorFilter(Color.parseColor(tag.color.resourceColor()), PorterDuff.Mode.SRC_ATOP)
                articleRadioTags.addView(tagView)
            }
        }

        var adapter = RadioMatchesAdapter()
        adapter.setItems(article.matchesWithPosition)
        radioMatches.adapter = adapter
        // The listener reads player when tapped, so it acts on the player that showing creates at
        // the end of this method.
        radioMatches.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A first tap loads and prepares the source itself and installs a prepared
                // listener, replacing the one from showing, that starts playback and jumps to the
                // tapped match.
                if(!preparedAsync) {
                    preparedAsync = true
                    preparing = true
                    player?.setDataSource(currentArticle.videoPreviewUrl())
                    player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    player?.prepareAsync()
                    radioPlayPouseControl.visibility = View.GONE
                    progressRadio.visibility = View.VISIBLE
                    player?.setOnPreparedListener {
                        preparing = true
                        radioPlayPouseControl.visibility = View.VISIBLE
                        progressRadio.visibility = View.GONE
                        playing = true
                        if (Build.VERSION.SDK_INT > 20)
                            radioPlayPouseControl.setImageResource(R.drawable.pouse_vector)
                        else
                            radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_pause)
                        player?.start()
                        // videoPosition is treated as seconds and scaled to the milliseconds
                        // seekTo takes: 12 becomes 12000.
                        player?.seekTo(article.matchesWithPosition[position].videoPosition.toInt() * 1000)
                        player?.setOnErrorListener { mediaPlayer: MediaPlayer, i: Int, i1: Int ->
                            (this@ArticleRadioView).bg("Error i(${i}), y(${i1})")
                            radioPlayPouseControl.performClick()
                            true
                        }
                    }
                }
                else {
                    // With a source already loaded, the tap seeks at once and resumes playback if
                    // paused, animating the icon to pause.
                    player?.seekTo(article.matchesWithPosition[position].videoPosition.toInt() * 1000)
                    if(player != null && player?.isPlaying == false) {
                        player?.start()
                        playing = true
                        if (Build.VERSION.SDK_INT > 20) {
                            val drawable = context.getDrawable(R.drawable.play_to_pouse) as AnimatedVectorDrawable
                            radioPlayPouseControl.setImageDrawable(drawable)
                            drawable.start()
                        } else
                            radioPlayPouseControl.setImageResource(R.drawable.ic_action_av_pause)
                    }

                }
            }
        })

        showing()
    }
}
