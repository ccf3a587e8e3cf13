/*
 * Runs the article list's multi-select action mode, tracking checked adapter positions that the
 * tag, delete and share items act on. Entering the mode turns off dragging, pull-to-refresh and
 * the watcher and tints the status bar; leaving it restores them and empties the selection.
 */
package com.dralalix.android.views

import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.AbsListView
import com.dralalix.android.R
import com.dralalix.extensions.view.activity
import com.dralalix.functional.invoke
import com.dralalix.utils.shareText
import common.views.showSimpleTagsDialog
import common.views.showTagsDialogWithRanks
import opoint.screens.ArticlesTagModel

internal class ArticlesViewMultichoiceListener(val view: ArticlesView) : AbsListView.MultiChoiceModeListener {

	/**
	 * Adapter positions, read by every action as indexes into articleAdapter.articles.
	 */
	val choicedItems: ArrayList<Int> = ArrayList()

	override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
		view.listActionMode = mode

		if (item.itemId == R.id.tagMore) {
			// Both dialogs start with no preselected tags and pass the chosen tags on; e.g.
			// selecting positions 0 and 2, where article 0 has one alternative, tags three
			// articles.
			if (view.rankArticleWithTags) {
				view.context.showTagsDialogWithRanks(
						view.articleAdapter.userTags,
						listOf()) {
					// Set inside the dialog callback, so only after tags are picked.
					view.tagging = true
					view.tagArticles.invoke(ArticlesTagModel(
							it,
							choicedItems.flatMap {
								listOf(view.articleAdapter.articles[it]) + view.articleAdapter.articles[it].alternativeArticles
							}))
				}.show()
			} else {
				view.context.showSimpleTagsDialog(
						view.articleAdapter.userTags,
						listOf()) {
					view.tagging = true
					view.tagArticles.invoke(ArticlesTagModel(
							it,
							choicedItems.flatMap {
								listOf(view.articleAdapter.articles[it]) + view.articleAdapter.articles[it].alternativeArticles
							}))
				}.show()
			}
		}

		if (item.itemId == R.id.delete) {
			view.deleteArticles.invoke(choicedItems.flatMap {
				listOf(view.articleAdapter.articles[it]) + view.articleAdapter.articles[it].alternativeArticles
			})
			view.deleting = true
		}

		if (item.itemId == R.id.share) {
			// Uses only the selected articles, not alternatives, each as a head and url block
			// joined with no separator.
			view.context.shareText(view.context.getString(R.string.opoint_text),
					choicedItems
							.map { view.articleAdapter.articles[it] }
							.map { "\n Article: \b" + it.head + "\b\n  Link: " + it.url + " \n \n" }
							.joinToString(separator = "", transform = ArticlesViewIdentity))
		}

		// True for every item, and the mode is left open.
		return true
	}

	override fun onItemCheckedStateChanged(mode: ActionMode?, position: Int, id: Long, checked: Boolean) {

		// Toggles membership rather than reading checked, then shows the count as the title.
		if (!choicedItems.contains(position)) {
			choicedItems.add(position)
		} else {
			choicedItems.remove(position)
		}

		mode?.title = choicedItems.size.toString()
	}

	override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
		view.articleAdapter.drag(false)
		mode.menuInflater.inflate(R.menu.list_menu, menu)
		view.findViewById<SwipeRefreshLayout>(R.id.articlesRefreshLayout).isEnabled = false
		view.isWatcherShowing = false
		mode.title = choicedItems.size.toString()
		// statusBarColor needs API 21, so older devices keep their colour.
		if (Build.VERSION.SDK_INT >= 21)
			view.postDelayed({
				view.activity.window.statusBarColor = ContextCompat.getColor(view.context, R.color.orange_ripple)
			}, 120)
		return true
	}

	override fun onDestroyActionMode(mode: ActionMode?) {

		if (Build.VERSION.SDK_INT >= 21)
			view.postDelayed({
				view.activity.window.statusBarColor = ContextCompat.getColor(view.context, R.color.bleu_de_france)
			}, 120)

		view.findViewById<SwipeRefreshLayout>(R.id.articlesRefreshLayout).isEnabled = true
		view.isWatcherShowing = true
		// Cleared so the next mode starts empty with title 0.
		choicedItems.clear()
	}

	override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
		// False reports that the menu was not changed.
		return false
	}

}
