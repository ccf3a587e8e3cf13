/*
 * Sets the toolbar title, subtitle and menu actions of a BackstackActivity. A change runs at once
 * when the activity reports isCreated. Otherwise it is stored as the one deferred action in the
 * activity's setToolbarTitle slot. The title is cached here, while the subtitle is read back from
 * the action bar.
 */
package com.dralalix.utils

import com.dralalix.backstack.BackstackActivity

class ToolbarDelegate(private val activity: BackstackActivity) {

    var titleString: String = ""

    infix fun setTitle(text: String) {
        val action = {
            val ab = activity.supportActionBar
            ab?.setDisplayShowTitleEnabled(true)
            ab?.title = text
        }
        // The title is cached first, so the title getter returns the new text even while the
        // change is deferred.
        titleString = text
        if (activity.isCreated)
            action()
        else
            activity.setToolbarTitle = action
    }

    fun setSubtitle(text: String) {
        val ab = activity.supportActionBar
        // Before the action bar exists its subtitle reads as null, so any text passes this check.
        if (text != ab?.subtitle) {
            val action = {
                // Read again here, since a deferred action runs once the action bar exists.
                val ab = activity.supportActionBar
                ab?.setDisplayShowTitleEnabled(true)
                ab?.subtitle = text
            }
            if (activity.isCreated)
                action()
            else
                activity.setToolbarTitle = action
        }
    }

    infix fun setActions(actions: Actions) {
        activity.setToolbarActions(actions)
    }

    var title: String
        get() = titleString
        /**
         * The JVM name avoids a clash with the setTitle(String) function.
         */
        @JvmName("assignTitle") set(value) = setTitle(value)

    var subtitle: String
        get() = activity.supportActionBar?.subtitle?.toString() ?: ""
        @JvmName("assignSubtitle") set(value) = setSubtitle(value)

    var actions: Actions = Actions.empty
        @JvmName("assignActions") set(value) {
            field = value
            setActions(value)
        }

    fun actions(menuResource: Int, build: Actions.() -> Unit) {
        actions = Actions(menuResource).apply(build)
    }
}
