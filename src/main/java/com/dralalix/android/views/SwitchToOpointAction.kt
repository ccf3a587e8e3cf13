/*
 * Switches an ArticleViewPager into the Opoint window type when invoked as a no-argument function.
 * It shows the articlePager view, hides articleWeb, and records the new type on both the pager and
 * its adapter. It then toggles the fab menu and attaches a toggle listener. Each time the menu
 * closes, that listener rebuilds the menu items from the access settings given at construction.
 */
package com.dralalix.android.views

import android.view.View
import com.github.clans.fab.FloatingActionMenu
import com.dralalix.android.R
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result
import com.dralalix.ui.views.DisableTouchViewPager

internal class SwitchToOpointAction(private val viewPager: ArticleViewPager,
                                                         val accessSettings: Result<OpointApiError, AccessSettings>?)
    : () -> Unit {

    override fun invoke(): Unit {

        viewPager.find(R.id.articlePager).apply {
            visibility = View.VISIBLE
        }

        viewPager.findViewById<View>(R.id.articleWeb).
                        visibility = View.INVISIBLE
        // The pager and its adapter each hold a window type, so both are set to Opoint here to
        // keep them in step.
        viewPager.windowType = ArticleViewPager.WindowType.Opoint

        viewPager.adapter.windowType(ArticleViewPager.WindowType.Opoint)

        fun ArticleViewPager.initializeFabMenuView(initializeFabMenuView: ArticleViewPager) {
            viewPager.findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)

            initializeFabMenuView.findViewById<FloatingActionMenu>(R.id.fabMenu)
                    .setOnMenuToggleListener(object : FloatingActionMenu.OnMenuToggleListener {
                        override fun onMenuToggle(menuOpened: Boolean): Unit {
                            // Rebuild the menu items once the menu has been closed
                            if (!menuOpened) {

                                // Chooses how to rebuild the menu: with the pager's tagsWithCount
                                // when the adapter has tags, otherwise without tags;
                                // accessSettings may be null and is passed on unchanged.
                                fun initializeFabMenuForAllTags(): Unit {
                                    fun ArticleViewPager.isCreateOpointFromArticle(): Boolean {
                                        return this.adapter.tags.isNotEmpty()
                                    }

                                    return if (isCreateOpointFromArticle()) {
                                        with(viewPager) { viewPager.initializeFabMenu(tagsWithCount, accessSettings) }
                                    } else {
                                        viewPager.initializeFabMenuWithoutTags(accessSettings)
                                    }
                                }

                                return initializeFabMenuForAllTags()
                            }
                        }
                    })
        }

        // The same pager is both receiver and argument; only the argument is used to find the
        // menu.
        return viewPager.initializeFabMenuView(viewPager)
    }
}
