/*
 * Shows a video article and its alternative versions, with a source spinner, tag chips, a list of
 * matches and a preview image. show stores the model, fills the spinner with one entry per version
 * and loads one of them. loadArticle fills the tags, matches and image for that version, and it
 * reads model.tags, so show must run before it. Both the match list and the play button open the
 * video screen for the version that was loaded.
 */
package com.dralalix.android.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Article
import com.dralalix.android.startVideoActivity
import com.dralalix.extensions.view.afterMeasure
import com.dralalix.extensions.view.inflate
import com.dralalix.extensions.view.onClick
import com.dralalix.ui.rx.RxLayout
import com.dralalix.utils.bg
import com.squareup.picasso.Picasso
import com.wefika.flowlayout.FlowLayout
import common.extensions.elapsedTime
import common.extensions.resourceColor
import opoint.screens.ArticleModel
import org.angmarch.views.NiceSpinner

class ArticleVideoView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the larger measured side is written back into the layout params. A 40x30 measure
        // sets height to 40 and leaves the width as declared.
        findViewById<TextView>(R.id.articleVideoSourceCount).afterMeasure { height, width ->
            val lp = findViewById<TextView>(R.id.articleVideoSourceCount).layoutParams
            if (height > width) {
                lp.height = height
            } else {
                lp.width = width
            }
            findViewById<TextView>(R.id.articleVideoSourceCount).layoutParams = lp
            findViewById<TextView>(R.id.matchesTitle).text = context.getString(R.string.matches)
        }
    }

    /**
     * Set by show. The spinner listener reads this field when a click happens, so it always uses
     * the latest model.
     */
    lateinit var model: ArticleModel

    fun show(model: ArticleModel) {
        tracker.setScreenName("Video View")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        this.model = model

        // Index 0 is the main article, the following entries are its alternative articles. A kept
        // selection applies only to the same article; another article starts at its main entry.
        if (findViewById<NiceSpinner>(R.id.articleVideoSpinner).selectedIndex == 0 || model.article.alternativeArticles.none { it.articleId == currentArticle.articleId }) {
            loadArticle(model.article)
            // The labels follow the same order as the index mapping: main first, then alternatives
            // in list order.
            val list = ArrayList<String>()
            list.add(context.getString(R.string.source_date_text, model.article.source, model.article.created.elapsedTime(), model.article.mediaType))
            for (a in model.article.alternativeArticles) {
                list.add(context.getString(R.string.source_date_text, a.source, a.created.elapsedTime(), a.mediaType))
            }
            findViewById<NiceSpinner>(R.id.articleVideoSpinner).attachDataSource(list)

            // Spinner index i maps to alternativeArticles[i - 1], so entry 2 loads the second
            // alternative.
            findViewById<NiceSpinner>(R.id.articleVideoSpinner).addOnItemClickListener { _, _, i, _ ->
                if (i == 0) {
                    loadArticle(this.model.article)
                } else {
                    loadArticle(this.model.article.alternativeArticles[i - 1])
                }
            }
        } else {
            // When a non-zero entry of the same article is selected, that alternative is reloaded
            // from the new model. This relies on the index shift described above.
            loadArticle(model.article.alternativeArticles[findViewById<NiceSpinner>(R.id.articleVideoSpinner).selectedIndex - 1])
        }

        // The count includes the main article, so two alternatives show "3".
        findViewById<TextView>(R.id.articleVideoSourceCount).setText((model.article.alternativeArticles.size + 1).toString())
    }

    /**
     * The version shown most recently. show compares it with the new model to decide whether to
     * keep the spinner selection.
     */
    lateinit var currentArticle: Article

    fun loadArticle(article: Article) {
        currentArticle = article

        if (article.tags.isEmpty()) {
            findViewById<FlowLayout>(R.id.articleTags).visibility = View.GONE
        } else {
            findViewById<FlowLayout>(R.id.articleTags).visibility = View.VISIBLE
            findViewById<FlowLayout>(R.id.articleTags).removeAllViews()

            // Each tag id is resolved against model.tags, and the last entry with that id wins.
            // Ids with no match are dropped, and the rest are sorted by name. For ids [5, 7],
            // where id 5 appears twice and id 7 not at all, only the second id-5 entry is shown.
            val tagz = article.tags.map { t -> model.tags.filter { t.id == it.id }.lastOrNull() }.filterNotNull().sortedBy { it.name }

            for (tag in tagz) {
                findViewById<FlowLayout>(R.id.articleTags).addView(findViewById<FlowLayout>(R.id.articleTags).inflate(R.layout.tag_textview).apply {
                    (findViewById<View>(R.id.tagText) as TextView).apply {
                        text = tag.name
                        setTextColor(Color.parseColor(tag.color.resourceColor()))
                        // SRC_ATOP tints only the drawn pixels, so the chip keeps its shape and
                        // matches the text colour.
                        background.setColorFilter(Color.parseColor(tag.color.resourceColor()), PorterDuff.Mode.SRC_ATOP)
                    }
                })
            }
        }

        // Each load gets a fresh adapter, so the matches of the previous version are replaced.
        val adapter = VideoMatchesAdapter()
        adapter.setItems(article.matchesWithPosition)
        findViewById<ListView>(R.id.articleVideoMatches).adapter = adapter
        findViewById<ListView>(R.id.articleVideoMatches).setOnItemClickListener { _, _, position, _ ->
            context.startVideoActivity(article.videoPreviewUrl(), article.matchesWithPosition[position].videoPosition.toInt(),
                    article.matchesWithPosition)
        }

        // Picasso loads the image asynchronously into the view.
        Picasso.get().load(article.videoImageUrl().bg("VideoImage = ")).into(findViewById<ImageView>(R.id.articleVideoImage))
        findViewById<ImageView>(R.id.video_play_button).onClick {
            // The play button always starts the video at position 0.
            context.startVideoActivity(article.videoPreviewUrl(), 0, article.matchesWithPosition)
        }
    }
}
