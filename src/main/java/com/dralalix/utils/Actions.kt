/*
 * Maps menu item ids to click handlers and wires them up when the menu resource is inflated. A
 * later handler for the same id replaces the earlier one. applyTo must come after the on calls,
 * because only handlers present at inflation get attached.
 */
package com.dralalix.utils

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

class Actions(private val menuResource: Int) {
    private val actions = HashMap<Int, (MenuItem) -> Unit>()

    fun on(actionId: Int, onItemClicked: (MenuItem) -> Unit) {
        actions.put(actionId, onItemClicked)
    }

    fun applyTo(menu: Menu, menuInflater: MenuInflater) {
        // A menu resource of 0 means no menu; empty relies on this to skip inflating.
        if (menuResource == NO_ACTIONS) return
        inflateActions(menu, menuInflater)
    }

    private fun inflateActions(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(menuResource, menu)
        for ((actionId, onMenuItemClick) in actions) {
            // Each registered id is expected to exist in the inflated menu, and every listener
            // returns true to mark the click as handled.
            menu.findItem(actionId).setOnMenuItemClickListener {
                onMenuItemClick(it)
                true
            }
        }
    }

    companion object {
        private val NO_ACTIONS = 0
        val empty = Actions(NO_ACTIONS)
    }
}
