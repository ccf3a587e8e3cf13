/*
 * Lets the user pick several search tags for the article on the current page and applies the
 * difference. Invoking opens a weighted dialog when rankArticleWithTags is set, otherwise a plain
 * one; each dialog's callback closes the floating menu, untags the deselected tags and then tags
 * the chosen ones, every call covering the article and its alternative articles.
 */
package com.dralalix.android.views

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.dralalix.android.R
import com.dralalix.android.model.Filter
import com.dralalix.functional.invoke
import com.dralalix.ui.views.DisableTouchViewPager
import common.views.showSimpleTagsDialog
import common.views.showTagsDialogWithRanks
import opoint.screens.ArticleTagModel

class FabToggleTags (private val button: FloatingActionButton,
                     private val articleViewPager: ArticleViewPager,
                     private val accessPermission: FloatingAccess,
                     private val searchTags: List<Filter.SearchTag>) : () -> Unit {
    override fun invoke() {

        // index is fixed at invocation, so the callback still targets this page if the pager moves
        // while the dialog is open.
        val index = articleViewPager.find(R.id.articlePager).currentItem
        val article = articleViewPager.adapter.articles.articles[index]
        // In both branches, deselected article tags are mapped to their searchTags entries; tags
        // with no entry there are silently dropped.
        if(articleViewPager.rankArticleWithTags) {
            (button.context).showTagsDialogWithRanks(searchTags, article.tags) { newTags ->
                val currentTags = article.tags.filterNot { tag -> newTags.findLast { it.id == tag.id } != null }
                        .map { tag -> searchTags.findLast { it.id == tag.id }?.copy(weight = tag.weight) }.filterNotNull()
                // Unlike the plain branch, tags already on the article are kept here and sent
                // again, so a changed weight is applied; e.g. article {A, B} and dialog {B, C}
                // untags A and tags B and C.
                val newTagArticles = searchTags.filter { tag -> newTags.findLast { it.id == tag.id } != null }
                        .map { tag ->
                            // Use the weight picked in the dialog, falling back to the tag's own weight
                            tag.copy(weight = newTags.findLast{ it.id == tag.id }?.weight?: tag.weight)
                        }
                articleViewPager.findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)

                // Untagging runs before tagging, and each call is skipped when its list is empty.
                if(currentTags.isNotEmpty()) {
                    articleViewPager.unTagArticle(ArticleTagModel(currentTags, index, listOf(articleViewPager.adapter.articles.articles[index])
                                    + articleViewPager.adapter.articles.articles[index].alternativeArticles))
                }
                if(newTagArticles.isNotEmpty()) {
                    articleViewPager.tagArticle(ArticleTagModel(newTagArticles, index, listOf(articleViewPager.adapter.articles.articles[index])
                            + articleViewPager.adapter.articles.articles[index].alternativeArticles))
                }
            }.show()
        }else {
            (button.context).showSimpleTagsDialog(searchTags, article.tags) { selectedTags ->
                val currentTags = article.tags.filterNot { tag -> selectedTags.findLast { it.id == tag.id } != null }
                        .mapNotNull { tag -> searchTags.findLast { it.id == tag.id } }
                // Only newly selected tags are sent: with article {A, B} and selection {B, C}, A
                // is untagged and only C is tagged.
                val currentTagArticles = searchTags.filter { tag -> selectedTags.findLast { it.id == tag.id } != null }
                        .filter { tag -> article.tags.findLast { it.id == tag.id } == null}
                articleViewPager.findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)

                if(currentTags.isNotEmpty()) {
                    articleViewPager.unTagArticle(ArticleTagModel(currentTags, index, listOf(articleViewPager.adapter.articles.articles[index])
                            + articleViewPager.adapter.articles.articles[index].alternativeArticles))
                }

                if(currentTagArticles.isNotEmpty()) {
                    articleViewPager.tagArticle(ArticleTagModel(currentTagArticles, index, listOf(articleViewPager.adapter.articles.articles[index])
                            + articleViewPager.adapter.articles.articles[index].alternativeArticles))
                }

            }.show()
        }
    }
}
