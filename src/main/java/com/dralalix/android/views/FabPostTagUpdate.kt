/*
 * Flips one search tag on the article shown in the pager: when invoked it toggles the floating
 * menu, looks at the current page's article, and schedules unTagArticle if a tag with the same id
 * is already present, otherwise tagArticle. Both calls pass that single tag plus the article and
 * its alternative articles.
 */
package com.dralalix.android.views

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.dralalix.android.R
import com.dralalix.android.model.Filter
import com.dralalix.functional.invoke
import com.dralalix.ui.views.DisableTouchViewPager
import opoint.screens.ArticleTagModel

class FabPostTagUpdate (private val button: FloatingActionButton,
                        private val articleViewPager: ArticleViewPager,
                        private val searchTags: List<Filter.SearchTag>,
                        private val index: Int,
                        private val accessPermission: FloatingAccess) : () -> Unit {
    override fun invoke() {
        articleViewPager.findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
        val currentIndex = articleViewPager.find(R.id.articlePager).currentItem
        val tags = articleViewPager.adapter.articles.articles[currentIndex].tags

        // Matching is by id only; searchTags[index] throws if index is outside the list.
        val existingTag = tags.findLast{ it.id == searchTags[index].id }
        if (existingTag != null) {
            // The posted lambda reads articles[currentIndex] again when it runs 200 ms later.
            button.postDelayed({
                articleViewPager.unTagArticle(ArticleTagModel(listOf(searchTags[index]), currentIndex
                        , listOf(articleViewPager.adapter.articles.articles[currentIndex]) + articleViewPager.adapter.articles.articles[currentIndex].alternativeArticles))
            }, 200)
        }else {
            button.postDelayed({
                articleViewPager.tagArticle(ArticleTagModel(listOf(searchTags[index]), currentIndex
                        , listOf(articleViewPager.adapter.articles.articles[currentIndex]) + articleViewPager.adapter.articles.articles[currentIndex].alternativeArticles))
            }, 200)
        }
    }
}
