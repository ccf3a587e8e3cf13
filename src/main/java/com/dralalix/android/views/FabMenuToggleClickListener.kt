/*
 * On any click, toggles the fabMenu FloatingActionMenu found inside the view given at
 * construction; the clicked view itself is ignored.
 */
package com.dralalix.android.views

import android.view.View
import com.github.clans.fab.FloatingActionMenu
import com.dralalix.android.R

internal class FabMenuToggleClickListener(private val initializeFabMenuView: View)
    : View.OnClickListener {
    override fun onClick(view: View?): Unit {
        initializeFabMenuView.findViewById<FloatingActionMenu>(R.id.fabMenu)
                .toggle(true)
    }
}
