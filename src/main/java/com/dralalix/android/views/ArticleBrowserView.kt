/*
 * Shows an article in a WebView, with a spinner listing the main article and its alternative
 * versions, and coloured tag chips. onFinishInflate sets up the WebView and installs both clients,
 * so show and loadArticle only work after inflation. show stores the model, fills the spinner and
 * calls loadArticle, which draws the tags and loads the page. The private WebViewClient turns the
 * refresh indicator on and off and records loadedUrl, which loadArticle reads to skip reloading a
 * page. currentArticle is set by loadArticle and read by show to decide whether a spinner
 * selection still applies.
 */
package com.dralalix.android.views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.Article
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.afterMeasure
import com.dralalix.extensions.view.inflate
import com.dralalix.ui.rx.RxLayout
import com.dralalix.utils.bg

import common.encode
import common.extensions.elapsedTime
import common.extensions.resourceColor

import itemtouchhelperdemo.helper.VideoEnabledWebChromeClient
import itemtouchhelperdemo.helper.VideoEnabledWebView
import kotlinx.android.synthetic.main.article_webview.view.*

import opoint.screens.ArticleModel

class ArticleBrowserView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {

	var chromeClient: VideoEnabledWebChromeClient? = null
	var loadedUrl: String = ""
	private var redirectingPage: String = ""
	var onPause = {}
	lateinit var currentArticle: Article
	lateinit var model: ArticleModel

	/**
	 * Removal matches the same lambda that showing registered, so reassigning onPause between
	 * showing and hidding leaves the old one registered.
	 */
	fun hidding() = activity.removePauseBehaviour(onPause)

	fun showing() = activity.addPauseBehaviour(onPause)


	override fun onFinishInflate() {
		super.onFinishInflate()

		findWebView().settings.apply {
			setSupportZoom(true)
			builtInZoomControls = true
			javaScriptEnabled = true
			// setDisplayZoomControls exists only from API 11; it hides the on-screen zoom buttons
			// while pinch zoom stays on.
			if (Build.VERSION.SDK_INT >= 11) setDisplayZoomControls(false)
		}

		// The swipe gesture is off, but the page callbacks still set isRefreshing, so the
		// indicator works as a loading spinner.
		refreshLayout.isEnabled = false


		refreshLayout.setOnRefreshListener {
			findWebView().reload()

		}

		refreshLayout.viewTreeObserver
				.addOnScrollChangedListener {
				}

		findWebView().webViewClient = webViewClient


		refreshLayout.run {
			setColorSchemeResources(
					R.color.swipe1,
					R.color.swipe2,
					R.color.swipe3
			)
		}

		articleBrowseCount.afterMeasure { h, w ->
			val paramz = articleBrowseCount.layoutParams
			// The larger measured side is written back. Example: h=40, w=30 sets height to 40 and
			// leaves width unchanged.
			if (h > w) paramz.height = h else paramz.width = w
			articleBrowseCount.layoutParams = paramz
		}

		val loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading_video, null, false)
		// The client is kept in chromeClient as well as installed on the WebView.
		chromeClient = VideoEnabledWebChromeClient(nonVideoContainer, videoContainer, loadingView, findWebView())
		chromeClient?.setOnToggledFullscreen(object : VideoEnabledWebChromeClient.ToggledFullscreenCallback {
			override fun toggledFullscreen(fullscreen: Boolean) {

			}

			override fun toastik() {
				Toast.makeText(context, "ijiji", Toast.LENGTH_SHORT).show()
			}

		})


		findWebView().webChromeClient = chromeClient
		findWebView().settings.javaScriptEnabled = true

		// The scripts injected in this class call window.HTMLOUT.showHTML.
		findWebView().addJavascriptInterface()
	}

	/**
	 * The cast throws if the view with this id is not a VideoEnabledWebView.
	 */
	fun findWebView(): VideoEnabledWebView = findViewById(R.id.articleWebView) as VideoEnabledWebView

	fun show(model: ArticleModel) {
		tracker.setScreenName("Browser View")
		tracker.send(HitBuilders.ScreenViewBuilder().build())
		this.model = model
		// A kept selection applies only to the same article; another article starts at its main entry.
		if (articleWebSpinner.selectedIndex == 0 || model.article.alternativeArticles.none { it.articleId == currentArticle.articleId }) {

			loadArticle(model.article)

			val sources = arrayListOf<String>()

			val source = context.getString(R.string.source_date_text,
					model.article.source,
					model.article.created.elapsedTime(),
					model.article.mediaType)

			sources.add(source)

			for (article in model.article.alternativeArticles) {
				val source = context.getString(R.string.source_date_text,
						article.source,
						article.created.elapsedTime(),
						article.mediaType)

				sources.add(source)
			}


			articleWebSpinner.attachDataSource(sources)

			// Position 0 is the main article and position n is alternativeArticles[n - 1]. The
			// listener reads this.model, so after a later show it uses the newest model.
			articleWebSpinner.addOnItemClickListener { _, _, positon, _ ->
				if (positon == 0) loadArticle(this.model.article)
				else loadArticle(this.model.article.alternativeArticles[positon - 1])
			}
		} else {
			// The spinner index is shifted by one because entry 0 is the main article.
			loadArticle(model.article.alternativeArticles[articleWebSpinner.selectedIndex - 1])
		}

		// The count includes the main article: 3 alternatives show "4".
		articleBrowseCount.text = "${model.article.alternativeArticles.size + 1}"

	}




	fun loadArticle(article: Article) {
		if (article.hasMedia()) {
			findWebView().run {
				settings.loadWithOverviewMode = true
				settings.useWideViewPort = true
				// Touch handling is attached only for media articles and cleared otherwise, so a
				// listener from an earlier article does not stay.
				setOnTouchListener { v, event ->
					when (event.action) {
						MotionEvent.ACTION_UP -> {
							val playerUrl = findWebView().url
							// When the WebView has a URL, it is handed to another app as
							// video/mp4. Otherwise the page HTML is sent through window.HTMLOUT.
							if (playerUrl.isNotEmpty()) {
								val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(playerUrl))
								intent.setDataAndType(Uri.parse(playerUrl), "video/mp4")
								activity.startActivity(intent)
							} else {
								findWebView().loadUrl("""javascript:var video = document.getElementById("player");window.HTMLOUT.showHTML("" + document.documentElement.innerHTML);""")
							}
						}

					}
					// Returning false lets the WebView still handle the touch for scrolling and
					// zoom.
					false
				}
			}
		} else findWebView().setOnTouchListener(null)



		currentArticle = article
		if (article.tags.isEmpty()) {
			articleTags.visibility = View.GONE
		} else {
			articleTags.visibility = View.VISIBLE
			articleTags.removeAllViews()
			// Each tag is matched by id in model.tags, keeping the last match. Tags with no match
			// are dropped, and the rest are sorted by name.
			article.tags
					.map { tag -> model.tags.filter { it.id == tag.id }.lastOrNull() }
					.filterNotNull()
					.sortedBy { it.name }
					.forEach {
						val tagView = articleTags.inflate(R.layout.tag_textview)
						val tagText = tagView.findViewById(R.id.tagText) as TextView

						tagText.run {
							text = it.name
							setTextColor(Color.parseColor(it.color.resourceColor()))
							// The same colour tints both the text and the chip background.
							background.setColorFilter(Color.parseColor(it.color.resourceColor()), PorterDuff.Mode.SRC_ATOP)
						}

						articleTags.addView(tagView)
					}
		}

		val web = article.url.toString()
		// Print articles are shown through the Google Docs viewer
		val newUrl = "https://docs.google.com/viewer?embedded=true&url=" + web.encode()
		findWebView().addJavascriptInterface()
		// loadedUrl holds the last finished page, so a page that is already shown is not loaded
		// again. The viewer URL is used only for PRINT articles.
		if (loadedUrl != newUrl) {
			if (article.mediaType == "PRINT")
			findWebView().loadUrl(newUrl).apply { bg("url?") }

			else if (loadedUrl != article.url.toString()) findWebView().loadUrl(article.url.toString())
		}


	}

	private val webViewClient = object : WebViewClient() {

		override fun onPageFinished(view: WebView, url: String) {
			super.onPageFinished(view, url)
			val webSettings = view.settings
			webSettings.javaScriptEnabled = true
			// This sets document.onload to pass the first video element to HTMLOUT. The next line
			// sends the whole document HTML.
			view.loadUrl("javascript:window.document.onload = function(e) {window.HTMLOUT.showHTML(document.getElementsByTagName(\"video\")[0]);}")
			findWebView().loadUrl("""javascript:var video = document.getElementById("player");window.HTMLOUT.showHTML("" + document.documentElement.innerHTML);""")

			val loadingView = refreshLayout
			loadingView.isRefreshing = false
			// The finished URL is recorded here, not when loading starts, so an unfinished load
			// does not block a retry.
			loadedUrl = url
		}

		override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
			super.onPageStarted(view, url, favicon)
			// The started URL is stored in redirectingPage and the loading indicator is shown
			// until onPageFinished.
			redirectingPage = url
			refreshLayout.isRefreshing = true
		}

		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			// Every link is loaded inside this same WebView, and returning true stops the default
			// handling.
			view.loadUrl(url)
			url.bg("shoudl ovveride url")
			return true
		}
	}

	private val chromeeClient = object : WebChromeClient() {

		override fun onRequestFocus(view: WebView?) {
			super.onRequestFocus(view)
		}

		override fun onProgressChanged(view: WebView, newProgress: Int) {
			super.onProgressChanged(view, newProgress)
			// The finished step runs only once progress reaches 100.
			if (newProgress == 100) {
				this.bg("finished")
			}
		}
	}
}
