/*
 * Switches an ArticleViewPager into the WebView window type when invoked as a no-argument
 * function. It sets the type on the pager, toggles the fab menu, sets the type on the adapter,
 * then attaches a menu toggle listener. Unlike the Opoint switch, it changes no view visibility.
 * Each time the menu closes, the listener rebuilds the items, with tag counts if the adapter has
 * tags.
 */
package com.dralalix.android.views

import com.github.clans.fab.FloatingActionMenu
import com.dralalix.android.R
import com.dralalix.android.model.AccessSettings
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.functional.Result

internal class SwitchToWebViewAction(private val viewPager: ArticleViewPager, val accessSettings: Result<OpointApiError, AccessSettings>?)
    : () -> Unit {

    override fun invoke(): Unit {
        viewPager.windowType = ArticleViewPager.WindowType.WebView
        // Here the menu is toggled between the pager and adapter type updates, before the listener
        // is attached.
        viewPager.findViewById<FloatingActionMenu>(R.id.fabMenu).toggle(true)
        viewPager.adapter.windowType(ArticleViewPager.WindowType.WebView)
        fun ArticleViewPager.initializeFabMenuView(initializeFabMenuView: ArticleViewPager) {
            initializeFabMenuView.findViewById<FloatingActionMenu>(R.id.fabMenu)
                    .setOnMenuToggleListener(object : FloatingActionMenu.OnMenuToggleListener {
                        override fun onMenuToggle(menuOpened: Boolean): Unit {
                            // Rebuild the menu items once the menu has been closed
                            if (!menuOpened) {

                                fun initializeFabMenuForAllTags(): Unit {
                                    fun ArticleViewPager.isCreateOpointFromArticle(): Boolean {
                                        return this.adapter.tags.isNotEmpty()
                                    }

                                    // For example, with an empty adapter tag list the menu is
                                    // rebuilt through initializeFabMenuWithoutTags using only
                                    // accessSettings.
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

        return viewPager.initializeFabMenuView(viewPager)
    }
}
