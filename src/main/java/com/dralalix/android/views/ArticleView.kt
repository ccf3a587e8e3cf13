/*
 * Shows one article model in a layout with an image gallery, a spinner of sources, tags and body
 * text. show stores the model, builds a new gallery adapter, fills the spinner with the main
 * article and its alternatives, and loads one of them through loadArticle. loadArticle fills the
 * text views and tag chips and passes the images to loadImages, which refills the gallery only
 * when the list changed. currentArticle and currentImages persist between calls, so a later show
 * can keep the spinner's selection. onFinishInflate pins the source count view to its larger
 * measured side.
 */
package com.dralalix.android.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.view.ViewPager
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.flyco.pageindicator.indicator.RoundCornerIndicaor
import com.dralalix.android.R
import com.dralalix.android.model.Article
import com.dralalix.extensions.view.afterMeasure
import com.dralalix.extensions.view.inflate
import com.dralalix.ui.rx.RxLayout
import com.wefika.flowlayout.FlowLayout
import common.extensions.elapsedTime
import common.extensions.resourceColor
import java.net.URL
import opoint.screens.ArticleEvents
import opoint.screens.ArticleModel
import org.angmarch.views.NiceSpinner
import rx.Observable

/**
 * share is overridden with Observable.never(), so subscribers to it get no emissions from this
 * view.
 */
class ArticleView(context: Context, attrs: AttributeSet): RxLayout(context, attrs), ArticleEvents {
    lateinit var model: ArticleModel
    var useDifferentImageSizes: Boolean = false
    private val currentImages = ArrayList<URL>()
    /**
     * Replaced on each show call, so loadImages must not run before the first show.
     */
    internal lateinit var adapter: GalleryAdapter
    /**
     * Set by every loadArticle call; show reads it only when the spinner's selectedIndex is
     * non-zero.
     */
    lateinit var currentArticle: Article

    override val share: Observable<Unit> = Observable.never()

    fun show(model: ArticleModel, useDifferentImageSizes: Boolean) {
        this.model = model
        this.useDifferentImageSizes = useDifferentImageSizes
        adapter = GalleryAdapter(useDifferentImageSizes)
        (findViewById(R.id.sliderG) as ViewPager).adapter = adapter
        // A kept selection applies only to the same article; another article starts at its main entry.
        if((findViewById(R.id.articleSpinner) as NiceSpinner).selectedIndex == 0 || model.article.alternativeArticles.none { it.articleId == currentArticle.articleId }) {
            loadArticle(model.article)
            val sources = ArrayList<String>()
            // Spinner index 0 is always the main article, followed by the alternatives in their
            // list order.
            sources.add(context.getString(R.string.source_date_text, model.article.source, model.article.created.elapsedTime(), model.article.mediaType))
            model.article.alternativeArticles.forEach {
                sources.add(context.getString(R.string.source_date_text, it.source, it.created.elapsedTime(), it.mediaType))
            }
            (findViewById(R.id.articleSpinner) as NiceSpinner).attachDataSource(sources)
            (findViewById(R.id.articleSpinner) as NiceSpinner).addOnItemClickListener { parent, view, position, id ->
                if(position == 0) {
                    // Reads this.model rather than the captured parameter, so the listener uses
                    // the model from the latest show call.
                    loadArticle(this.model.article)
                } else {
                    // Spinner positions are offset by one from the alternatives list: position 2
                    // loads alternativeArticles[1].
                    loadArticle(this.model.article.alternativeArticles[position - 1])
                }
            }
        } else {
            // Uses the same offset of one to reload the alternative that stays selected, with the
            // current model's list.
            loadArticle(model.article.alternativeArticles[(findViewById(R.id.articleSpinner) as NiceSpinner).selectedIndex - 1])

        }
        (findViewById(R.id.articleSourceCount) as TextView).text = (model.article.alternativeArticles.size + 1).toString()
    }



    fun loadArticle(article: Article) {
        this.currentArticle = article
        (findViewById(R.id.articleTitle) as TextView).text = Html.fromHtml(article.head)
        loadImages(article.images)
        if(article.summary.isEmpty()) {
            (findViewById(R.id.articleSummary) as TextView).visibility = View.GONE
        } else {
            (findViewById(R.id.articleSummary) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.articleSummary) as TextView).text = Html.fromHtml(article.summary)
        }
        if(article.tags.isEmpty()){
            (findViewById(R.id.articleTags) as FlowLayout).visibility = View.GONE
        }else{
            (findViewById(R.id.articleTags) as FlowLayout).visibility = View.VISIBLE
            (findViewById(R.id.articleTags) as FlowLayout).removeAllViews()
            // Each article tag is matched by id to the model's tag list, and lastOrNull takes the
            // last entry when an id appears twice. Tags with no match are dropped, and the rest
            // are sorted by name.
            article.tags.map{ tag ->
                model.tags.lastOrNull { t -> t.id == tag.id }
            }.filterNotNull().sortedBy { t -> t.name }.forEach {
                // Each chip is inflated from its own layout and added after removeAllViews, so
                // earlier chips don't pile up.
                val tv = (findViewById(R.id.articleTags) as FlowLayout).inflate(R.layout.tag_textview)
                val tagName = tv.findViewById(R.id.tagText) as TextView
                tagName.text = it.name
                tagName.setTextColor(Color.parseColor(it.color.resourceColor()))
                // The tag colour tints both the text and the chip background, and SRC_ATOP keeps
                // the background drawable's shape.
                tagName.background.setColorFilter(Color.parseColor(it.color.resourceColor()), PorterDuff.Mode.SRC_ATOP)
                (findViewById(R.id.articleTags) as FlowLayout).addView(tv)
            }
        }
        (findViewById(R.id.articleBody) as TextView).text = Html.fromHtml(article.body)
    }

    fun loadImages(images: List<URL>) {
        // The isEmpty check lets an empty list reach the branch that hides the gallery even when
        // currentImages is empty too. Only the same list skips the adapter.
        if(currentImages != images || images.isEmpty()) {
            (findViewById(R.id.sliderG) as ViewPager).visibility = View.VISIBLE
            (findViewById(R.id.articlePhotos) as FrameLayout).visibility = View.VISIBLE
            adapter.addAll(images.map{it.toString()})
            // The page indicator is attached only when there is more than one image.
            if(images.size > 1)
                (findViewById(R.id.pagerIndicator) as RoundCornerIndicaor).setViewPager(findViewById(R.id.sliderG) as ViewPager)
            (findViewById(R.id.sliderG) as ViewPager).offscreenPageLimit = 3
            // The gallery is filled first and then hidden when there are no images.
            if(images.isEmpty()) {
                (findViewById(R.id.sliderG) as ViewPager).visibility = View.GONE
                (findViewById(R.id.articlePhotos) as FrameLayout).visibility = View.GONE
            }
        }
        // The list is copied, so the next comparison checks the elements rather than identity.
        currentImages.clear()
        currentImages.addAll(images)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        (findViewById(R.id.articleSourceCount) as TextView).afterMeasure { height, width ->
            val layoutParams = (findViewById(R.id.articleSourceCount) as TextView).layoutParams
            // Only the larger measured side is pinned. If the view measures 40 tall and 30 wide,
            // the height is set to 40 and the width keeps its layout value.
            if(height > width) {
                layoutParams.height = height
            } else{
                layoutParams.width = width
            }
            (findViewById(R.id.articleSourceCount) as TextView).layoutParams = layoutParams
        }
    }
}
