/*
 * Shows a swipeable pager with one page per article, plus a floating menu for tags and for
 * switching between native article pages and the web view. show() sets up the adapter and toolbar,
 * then binds the article and access streams to handlers that fill the adapter. onFinishInflate
 * wires the pager, its end-of-list callback and a one-shot back handler. Each page is tagged with
 * its position, so the pager listener, the share action and the back handler find the current page
 * and its neighbours with findViewWithTag. User actions leave through the PublishSubjects, such as
 * back and loadMoreArticles.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.analytics.HitBuilders
import com.dralalix.android.R
import com.dralalix.android.config.tracker
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.Articles
import com.dralalix.android.model.Filter.SearchProfile
import com.dralalix.android.model.Filter.SearchTag
import com.dralalix.android.model.emptyArticles
import com.dralalix.android.model.isEmpty
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.inflate
import com.dralalix.extensions.view.onClick
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.RxLayout
import com.dralalix.ui.rx.bind
import com.dralalix.ui.views.DisableTouchViewPager
import com.dralalix.utils.Actions
import com.dralalix.utils.log
import com.dralalix.utils.shareText

import opoint.screens.ArticlePagerEvents
import opoint.screens.ArticlePagerModel
import opoint.screens.ArticleTagModel
import opoint.screens.ArticlesTransitionModel
import opoint.screens.TransitionBackModel
import opoint.screens.articleModel

import rx.Observable
import rx.subjects.PublishSubject

class ArticleViewPager(context: Context, attrs: AttributeSet) : RxLayout(context, attrs),
				ArticlePagerEvents {

	/**
	 * Picks the page kind: Opoint builds the native article, radio or video page, and WebView
	 * builds the browser page for every non-empty article.
	 */
	enum class WindowType {
		Opoint,
		WebView
	}

	lateinit var backTransitionModel: ArticlesTransitionModel
	var rankArticleWithTags: Boolean = false

	override val getTagsCount = PublishSubject.create<List<SearchTag>>()
	override val back = PublishSubject.create<TransitionBackModel>()
	override val refresh = PublishSubject.create<Unit>()
	override val tagArticle = PublishSubject.create<ArticleTagModel>()
	override val unTagArticle = PublishSubject.create<ArticleTagModel>()
	override val loadMoreArticles = PublishSubject.create<Articles>()

	internal val adapter = ArticleAdapter(this)

	/**
	 * Tag and count pairs read when the floating menu is built; setFloatingButTags takes its
	 * counts from here, so they must line up with the sorted tag list passed to it.
	 */
	var tagsWithCount: List<Pair<SearchTag, Int>> = emptyList()
	var windowType: WindowType = WindowType.Opoint

	override fun onFinishInflate() {
		super.onFinishInflate()

		// Runs before setAdapter because the adapter's windowType is lateinit and instantiateItem
		// reads it when a page is built.
		adapter.windowType(windowType)
		find(R.id.articlePager).setAdapter(adapter)
		// One page is kept on each side, so only current-1 and current+1 can be alive and need
		// hiding when a page is selected.
		find(R.id.articlePager).setOffscreenPageLimit(1)
		// Because tags equal positions, the selected page and its two neighbours are found by tag.
		// Only radio and browser pages react: the selected one is switched to showing and the
		// neighbours to hidden.
		find(R.id.articlePager).addOnPageSelected { index ->
			val indexView = find(R.id.articlePager).findViewWithTag<View>(index)
			if (indexView != null) {
				when {
				indexView is ArticleRadioView -> indexView.showing()
				indexView is ArticleBrowserView -> indexView.showing()
			}
			}

			val beforeIndexView = find(R.id.articlePager).findViewWithTag<View>(index - 1)
			if (beforeIndexView != null) {
				when {
				beforeIndexView is ArticleRadioView -> beforeIndexView.hidding()
				beforeIndexView is ArticleBrowserView -> beforeIndexView.hidding()
			}
			}

			val afterIndexView = find(R.id.articlePager).findViewWithTag<View>(index + 1)
			if (afterIndexView != null) {
				when {
				afterIndexView is ArticleRadioView -> afterIndexView.hidding()
				afterIndexView is ArticleBrowserView -> afterIndexView.hidding()
			}
			}
		}

		// At the end of the list: if a next page token exists, the list without its last item is
		// emitted for loading. If there is no token and the last item is empty, that item is
		// dropped and the adapter refreshed. Example: 20 items, a blank nextPage and an empty last
		// item leave 19 pages.
		find(R.id.articlePager).infiniteAction {
			if (!adapter.articles.nextPage.isBlank()) {
				loadMoreArticles(adapter.articles.copy(articles = adapter.articles.articles.dropLast(1)))
			} else if (adapter.articles.articles.last().isEmpty()) {
				adapter.addAll(adapter.articles.copy(articles = adapter.articles.articles.dropLast(1)))
			}
		}

		// Runs on the next back press. It reports the query and filter from show() with the
		// current position, re-syncs the showing state of the current page and its neighbours,
		// then restores default back handling. backTransitionModel is lateinit, so show() must
		// have run before back is pressed.
		activity.overrideBackBehavior {
			back(TransitionBackModel(backTransitionModel.query, backTransitionModel.filter, find(R.id.articlePager).currentItem))

			val newIndexView = find(R.id.articlePager).findViewWithTag<View>(find(R.id.articlePager).currentItem)
			if (newIndexView != null) {
				when {
				newIndexView is ArticleRadioView -> newIndexView.showing()
				newIndexView is ArticleBrowserView -> newIndexView.showing()
			}
			}

			val newBeforeIndexView = find(R.id.articlePager).findViewWithTag<View>(find(R.id.articlePager).currentItem - 1)
			if (newBeforeIndexView != null) {
				when {
				newBeforeIndexView is ArticleRadioView -> newBeforeIndexView.hidding()
				newBeforeIndexView is ArticleBrowserView -> newBeforeIndexView.hidding()
			}
			}

			val newAfterIndexView = find(R.id.articlePager).findViewWithTag<View>(find(R.id.articlePager).currentItem + 1)
			if (newAfterIndexView != null) {
				when {
				newAfterIndexView is ArticleRadioView -> newAfterIndexView.hidding()
				newAfterIndexView is ArticleBrowserView -> newAfterIndexView.hidding()
			}
			}

			activity.setDefaultBackBehavior()
		}
	}

	fun show(articleModel: ArticlePagerModel, backTransitionModel: ArticlesTransitionModel, rankArticleWithTags: Boolean) {

		// Records a screen view each time show() is called.
		tracker.setScreenName("Articles Pager View")
		tracker.send(HitBuilders
						.ScreenViewBuilder()
						.build())

		this.rankArticleWithTags = rankArticleWithTags

		adapter.useDifferentImageSizes(articleModel.differentImageSizes)
		adapter.useTextFormat(articleModel.articleInTextFormat)

		if (articleModel.articleInTextFormat) {
			windowType = WindowType.Opoint
		} else {
			windowType = WindowType.WebView
		}

		// useTextFormat above also writes the adapter's window type, so this later call sets the
		// type the adapter keeps and rebuilds its pages.
		adapter.windowType(windowType)

		this.backTransitionModel = backTransitionModel

		// Tag and profile filters show their own name; any other filter uses titleString. The
		// subtitle starts at #1 and is then kept current by the adapter's setPrimaryItem.
		when (backTransitionModel.filter) {
			is SearchTag -> toolbar().apply {
				title = backTransitionModel.filter.name
				subtitle = "#1"
				actions = Actions.empty
			}
			is SearchProfile -> toolbar().apply {
				title = backTransitionModel.filter.name
				subtitle = "#1"
				actions = Actions.empty
			}
			else -> toolbar().apply {
				title = titleString
				subtitle = "#1"
				actions = Actions.empty
			}
		}

		findViewById<View>(R.id.articleWeb).setVisibility(View.GONE)

		// combineLatest emits a new pair whenever either the article list or the access control
		// changes, but only after both have emitted once.
		bind(Observable.combineLatest(articleModel.articles,
						articleModel.accessControl, ClickAndAccessPairer), ArticlesResultHandler(this, articleModel))
		bind(articleModel.articlesMore, LoadMoreResultHandler(this))
		setupToolbar()
	}

	fun setupToolbar() {
		toolbar().apply {
			// Share reads the page tagged with the current position and handles only ArticleView
			// and ArticleBrowserView; for any other page the click does nothing.
			actions = Actions(R.menu.article).apply {
				on(R.id.share, {
					val fview = find(R.id.articlePager).findViewWithTag<View>(find(R.id.articlePager).currentItem)
					if (fview is ArticleView) {
						val view = fview
						// The message joins the summary and the url. The last argument is true
						// only for Swedish print articles, with language "sv" and media type
						// "PRINT".
						view.context.shareText(view.context.getString(R.string.opoint_text),
										"\n" + view.context.getString(R.string.article)
														+ " : " + view.currentArticle.summary + "\n " + view.context.getString(R.string.link) + ": " + view.currentArticle.url + " \n \n",
										view.currentArticle.language.log("language") == "sv" && (view.currentArticle.mediaType.log("mediaType") == "PRINT"));
					} else if (fview is ArticleBrowserView) {
						val web = fview
						web.context.shareText(web.context.getString(R.string.opoint_text),
										"\n" + web.context.getString(R.string.article)
														+ " : " + web.currentArticle.summary + "\n " + web.context.getString(R.string.link) + ": " + web.currentArticle.url + " \n \n",
										web.currentArticle.language.log("language") == "sv" && (web.currentArticle.mediaType.log("mediaType") == "PRINT"));
					}
				})
			}
		}
	}

	/**
	 * Builds one page per entry of articles. The view class depends on whether the entry is empty,
	 * on windowType and on media type, and each page is tagged with its position.
	 */
	class ArticleAdapter(val view: View) : PagerAdapter() {
		var articles: Articles = emptyArticles
		var useDifferentImageSizes = false
		var useTextFormat = true

		private lateinit var windowType: WindowType

		/**
		 * Tags passed into each new page's model; replacing them only affects pages built
		 * afterwards.
		 */
		val tags = ArrayList<SearchTag>()

		/**
		 * instantiateItem returns the page view itself as the key, so the key and the view are the
		 * same object.
		 */
		override fun isViewFromObject(view: View, anyObject: Any): Boolean = view == anyObject as FrameLayout

		override fun instantiateItem(container: ViewGroup, position: Int): View {
			// An empty entry gets the load error layout instead of an article page.
			if (articles.articles[position].isEmpty()) {
				val inflatedView = container.inflate(R.layout.empty_article) as LoadErrorView
				inflatedView.tag = position
				container.addView(inflatedView)
				return inflatedView
			} else {
				if (windowType == WindowType.Opoint) {
					if (articles.articles[position].hasMedia()) {
						// Media articles of type RADIO get the radio player, and every other media
						// type gets the video view. Only the radio page gets an initial showing or
						// hidden state here.
						if (articles.articles[position].mediaType == "RADIO") {
							val media = container.inflate(R.layout.article_radio_layout) as ArticleRadioView
							media.show(articleModel(articles.articles[position], tags))
							media.tag = position
							// Only the current page stays showing; a neighbour is hidden until the
							// page-selected listener shows it.
							if (position == (container as ViewPager).currentItem) media.showing() else media.hidding()
							container.addView(media)
							return media
						}else{
							val media = container.inflate(R.layout.article_video) as ArticleVideoView
							media.show(articleModel(articles.articles[position], tags))
							media.tag = position
							container.addView(media)
							return media
						}
					} else {
						val inflatedView = container.inflate(R.layout.article_layout) as ArticleView
						inflatedView.show(articleModel(articles.articles[position], tags), useDifferentImageSizes)
						inflatedView.tag = position
						container.addView(inflatedView)
						return inflatedView
					}
				} else {
					// In WebView mode every non-empty article, with or without media, uses the
					// browser page.
					val inflatedView = container.inflate(R.layout.article_webview) as ArticleBrowserView
					inflatedView.show(articleModel(articles.articles[position], tags))
					inflatedView.tag = position
					container.addView(inflatedView)
					return inflatedView
				}
			}
		}

		override fun setPrimaryItem(container: ViewGroup, position: Int, primaryObject: Any) {
			// The subtitle is the 1-based position; for example, position 4 shows #5.
			container.toolbar().subtitle = "#" + (position + 1)
			super.setPrimaryItem(container, position, primaryObject)
		}

		/**
		 * Overload taking a View container; like the ViewGroup one, it removes the page view from
		 * the pager.
		 */
		override fun destroyItem(container: View, position: Int, view: Any) {
			(container as ViewPager).removeView(view as View)
		}

		fun useDifferentImageSizes(useDifferentImageSizes: Boolean) {
			this.useDifferentImageSizes = useDifferentImageSizes
		}

		fun useTextFormat(useTextFormat: Boolean) {
			this.useTextFormat = useTextFormat
			// This always sets WebView, whatever the flag is, so callers set windowType afterwards
			// to choose the actual type.
			this.windowType = WindowType.WebView;
		}

		/**
		 * Replaces the list and notifies the pager. Because getItemPosition returns POSITION_NONE,
		 * every page is then destroyed and rebuilt.
		 */
		fun addAll(articles: Articles) {
			this.articles = articles.copy(articles = articles.articles)
			notifyDataSetChanged();
		}

		/**
		 * Same replacement without notifyDataSetChanged, so the pager sees the new count only
		 * after a later notify.
		 */
		fun addAllWithoutNotify(articles: Articles) {
			this.articles = articles.copy(articles = articles.articles)
		}

		fun tags(tags: List<SearchTag>) {
			this.tags.clear()
			this.tags.addAll(tags)
		}

		/**
		 * Every call rebuilds all pages through notifyDataSetChanged.
		 */
		fun windowType(windowType: WindowType) {
			this.windowType = windowType
			notifyDataSetChanged();
		}

		override fun getCount(): Int = articles.articles.size


		override fun destroyItem(container: ViewGroup, position: Int, arg0: Any) {
			container.removeView(arg0 as View)
		}


		/**
		 * Returning POSITION_NONE for every page makes the pager drop and re-create all pages on
		 * each notify. This is how window type and list changes reach pages that are already
		 * built.
		 */
		override fun getItemPosition(objectPosition: Any): Int {
			return PagerAdapter.POSITION_NONE;
		}
	}


	/**
	 * Casts the view found by id; every caller here passes R.id.articlePager.
	 */
	fun find(id: Int): DisableTouchViewPager {
		return findViewById(id) as DisableTouchViewPager
	}


	val withLoadingMoreView = 1

	/**
	 * Creates a new button on each call, so each menu entry has its own instance.
	 */
	val menuButton: () -> FloatingActionButton = {
		FloatingActionButton(context)
	}

	/**
	 * Clears and rebuilds the floating menu, with tags sorted by descending count. A successful
	 * result with JUST_TEXT access, a Failure or a Loading result adds only the window switch
	 * button. Any other success adds the tag buttons first. A null result leaves the menu cleared
	 * with no buttons.
	 */
	fun View.initializeFabMenu(tagsWithCount: List<Pair<SearchTag, Int>>, accessSettings: Result<OpointApiError, AccessSettings>?) {
		val list: List<SearchTag> = tagsWithCount.sortedByDescending {
			it.second
		}.map {
			it.first
		}


		findViewById<FloatingActionMenu>(R.id.fabMenu).removeAllMenuButtons()
		findViewById<FloatingActionMenu>(R.id.fabMenu).setAnimationDelayPerItem(20)
		findViewById<FloatingActionMenu>(R.id.fabMenu).setClosedOnTouchOutside(true)
		findViewById<FloatingActionMenu>(R.id.fabMenu).setOnMenuButtonClickListener {
			findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
		}
		if (accessSettings is Result.Success) {
			if (accessSettings.value.tagPermission().floatAccess == FloatingAccess.JUST_TEXT) {
				initializeFabMenuWithoutTags(accessSettings)
			} else {
				setFloatingButTags(list, accessSettings.value.tagPermission().floatAccess)
				addOpointFabButton(accessSettings)
			}
		} else if (accessSettings is Result.Failure) {
			initializeFabMenuWithoutTags(accessSettings)
		} else if (accessSettings is Result.Loading) {
			initializeFabMenuWithoutTags(accessSettings)
		}
	}

	/**
	 * Adds a More button, then up to three buttons for the top tags whose count is above 2. Counts
	 * come from the field tagsWithCount sorted descending, so index i matches tags[i] only when
	 * tags is that same list sorted by count. Example: counts 7, 3 and 2 give buttons for the
	 * first two tags. Without SEE_ALL, every button opens the no-permission dialog.
	 */
	fun setFloatingButTags(tags: List<SearchTag>, accessPermission: FloatingAccess) {
		if (accessPermission != FloatingAccess.JUST_TEXT) {
			findViewById<FloatingActionMenu>(R.id.fabMenu).addMenuButton(menuButton().apply {
				setImageResource(R.drawable.ic_more_horiz_white_24dp)
				labelText = context.getString(R.string.more)
				// Only SEE_ALL opens the tag dialog; other access levels show the no-permission
				// dialog.
				if (accessPermission == FloatingAccess.SEE_ALL) {
					onClick(FabToggleTags(this, this@ArticleViewPager, accessPermission, tags))
				} else {
					onClick(FabNoPermissionDialog(this))
				}
			})

			val counts = tagsWithCount.map { it.second }.sortedDescending()
			for (tag in 0..2) {
				if (tag < tags.size && counts[tag] > 2) {
					findViewById<FloatingActionMenu>(R.id.fabMenu).addMenuButton(menuButton().apply {
						setImageResource(R.drawable.ic_bookmark_white_24dp)
						labelText = tags[tag].name
						if (accessPermission == FloatingAccess.SEE_ALL) {
							onClick(FabPostTagUpdate(this, this@ArticleViewPager, tags, tag, accessPermission))
						} else {
							onClick(FabNoPermissionDialog(this))
						}
					})
				}
			}


		}
	}


	/**
	 * Resets the menu the same way initializeFabMenu does and adds only the window switch button.
	 */
	fun initializeFabMenuWithoutTags(accessSettings: Result<OpointApiError, AccessSettings>?) {
		findViewById<FloatingActionMenu>(R.id.fabMenu).removeAllMenuButtons()
		findViewById<FloatingActionMenu>(R.id.fabMenu).setAnimationDelayPerItem(20)
		findViewById<FloatingActionMenu>(R.id.fabMenu).setClosedOnTouchOutside(true)
		findViewById<FloatingActionMenu>(R.id.fabMenu).setOnMenuButtonClickListener {
			findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
		}

		addOpointFabButton(accessSettings)

	}

	/**
	 * Adds the button that toggles between Opoint and WebView; its label and icon depend on the
	 * current type. A click pushes the new type to the adapter, which rebuilds the pages, then
	 * rebuilds the menu so the button follows the new type.
	 */
	private fun addOpointFabButton(accessSettings: Result<OpointApiError, AccessSettings>? = null) {
		if (windowType == WindowType.Opoint) {
			findViewById<FloatingActionMenu>(R.id.fabMenu).addMenuButton(menuButton().apply {
				setImageResource(R.drawable.ic_original_text)
				labelText = context.getString(R.string.original_text)
				onClick {
					if (windowType == WindowType.Opoint) {
						windowType = WindowType.WebView
					} else {
						windowType = WindowType.Opoint
					}
					adapter.windowType(windowType)
					this@ArticleViewPager.initializeFabMenu(tagsWithCount, accessSettings)
				}
			})
		} else {
			findViewById<FloatingActionMenu>(R.id.fabMenu).addMenuButton(menuButton().apply {
				setImageResource(R.drawable.ic_opoint)
				labelText = context.getString(R.string.opoint_text)
				onClick {
					if (windowType == WindowType.Opoint) {
						windowType = WindowType.WebView
					} else {
						windowType = WindowType.Opoint
					}
					adapter.windowType(windowType)
					this@ArticleViewPager.initializeFabMenu(tagsWithCount, accessSettings)
				}
			})
		}
	}
}
