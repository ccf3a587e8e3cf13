/*
 * Applies a click result and an access result to the article pager. If the articles failed, it
 * shows an error on the trailing page, and retrying refreshes the pager. Once both the articles
 * and the tags have loaded, it shows the selected article, builds the fab menu, updates the
 * adapter and scrolls to the selected position. The access field is shared between calls and the
 * bound tagsUsedCount callback.
 */
package com.dralalix.android.views

import android.view.View
import com.dralalix.android.R
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.model.emptyArticle
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.ui.rx.bind
import opoint.screens.ArticleModel
import opoint.screens.ArticlePagerModel
import opoint.screens.ArticlesClickModel

internal class ArticlesResultHandler(
		private val pager: ArticleViewPager,
		private val articleModel: ArticlePagerModel)
	: (Pair<ArticlesClickModel, Result<OpointApiError, AccessSettings>>) -> Unit {

	/**
	 * Holds the last access result. It stays null until the first success with non-empty tags, so
	 * it also marks that the tagsUsedCount binding exists.
	 */
	private var access: Result<OpointApiError, AccessSettings>? = null

	override fun invoke(pair: Pair<ArticlesClickModel, Result<OpointApiError, AccessSettings>>) {

		val (model, result) = pair

		// Loading does nothing at either level, so the pager keeps its current content until a
		// result arrives.
		when (model.articles) {
			is Result.Loading -> {
			}

			is Result.Failure -> (pager.find(R.id.articlePager)
					.findViewWithTag<View>(pager.adapter.count) as? LoadErrorView)?.let { loadError ->
				loadError.showError(loadError.context.getString(R.string.something_went_wrong))
				// The error view is found by a tag equal to the adapter count. Retrying reloads
				// the whole pager through refresh instead of loading more.
				loadError.loadAgainAction { pager.refresh() }.execute()
			}

			is Result.Success -> {

				// An article is shown only after its tags have also loaded.
				when (model.tags) {
					is Result.Loading -> {
					}

					is Result.Failure -> {
						// tag load errors are ignored
					}

					is Result.Success -> {

						val articles = model.articles.value.articles
						val tags = model.tags.value

						(pager.find(R.id.articlePager)
								.findViewWithTag<View>(pager.adapter.count) as? LoadErrorView)?.hideLoading()

						// show article
						val article = articles[model.position]
						val item = ArticleModel(article, tags)
						// Page views are tagged with their position. A view of any other type is
						// left unchanged.
						pager.find(R.id.articlePager).findViewWithTag<View>(model.position).let { view ->
							when (view) {
								is ArticleView -> view.show(item, view.useDifferentImageSizes)
								is ArticleBrowserView -> view.show(item)
								is ArticleVideoView -> view.show(item)
								is ArticleRadioView -> view.show(item)
							}
						}

						pager.adapter.tags(tags)

						// fab menu
						if (tags.isNotEmpty()) {
							// Bound once; each tagsUsedCount emission rebuilds the fab menu with the
							// latest access result.
							if (access == null) pager.bind(articleModel.tagsUsedCount) {
								pager.tagsWithCount = it
								with(pager) { pager.initializeFabMenu(it, access) }
							}
							// This assignment comes after the null check, so the binding happens
							// only on the first pass; later calls just replace the value that the
							// callback reads.
							access = result

							pager.getTagsCount(tags)

						} else {
							// Without tags, the menu is built straight from this call's result and
							// the access field is not updated.
							pager.initializeFabMenuWithoutTags(result)
						}

						// notify the adapter only when the article count changed
						if (pager.adapter.articles.articles.size !=
								articles.size + pager.withLoadingMoreView) {

							// With 10 loaded articles and withLoadingMoreView at 1, an adapter
							// already holding 11 entries takes the no-notify path.
							pager.adapter.addAll(model.articles.value.copy(
									articles = articles + emptyArticle))
						} else {
							pager.adapter.addAllWithoutNotify(model.articles.value.copy(
									articles = articles + emptyArticle))
						}

						// The position is set last, so it refers to the updated adapter list.
						pager.find(R.id.articlePager).currentItem = model.position

					}
				}
			}
		}
	}
}
