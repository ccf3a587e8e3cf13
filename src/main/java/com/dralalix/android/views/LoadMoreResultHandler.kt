/*
 * Applies a load-more result to the article pager. Loading is ignored. A failure shows an error
 * with a try-again button on the page tagged with the count minus withLoadingMoreView. A success
 * hides loading and hands the articles, plus a trailing emptyArticle, to addAll.
 */
package com.dralalix.android.views

import android.view.View
import com.dralalix.android.R
import com.dralalix.android.model.Articles
import com.dralalix.android.model.emptyArticle
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import com.dralalix.functional.invoke

internal class LoadMoreResultHandler(
		private val pager: ArticleViewPager)
	: (Result<OpointApiError, Articles>) -> Unit {

	override fun invoke(model: Result<OpointApiError, Articles>) {
		when (model) {
			is Result.Loading -> {
			}

			is Result.Failure -> (pager.find(R.id.articlePager)
					.findViewWithTag<View>(pager.adapter.count - pager.withLoadingMoreView) as? LoadErrorView)?.let { loadError ->
				loadError.showErrorWithTryAgainButton(loadError.context.getString(R.string.something_went_wrong))
				loadError.loadAgainAction {
					// Retrying loads more from the current adapter list minus its last entry, the
					// emptyArticle that the success path appends.
					pager.loadMoreArticles(pager.adapter.articles.copy(
							articles = pager.adapter.articles.articles.dropLast(1)))
				}
			}

			is Result.Success -> {

				(pager.find(R.id.articlePager)
						.findViewWithTag<View>(pager.adapter.count) as? LoadErrorView)?.hideLoading()

				pager.adapter.addAll(model.value.copy(
						articles = model.value.articles + emptyArticle))
			}
		}
	}
}
