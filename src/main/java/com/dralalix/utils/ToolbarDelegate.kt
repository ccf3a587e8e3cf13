package com.dralalix.utils

import com.dralalix.backstack.BackstackActivity

class ToolbarDelegate(private val activity: BackstackActivity) {

    var titleString: String = ""

    fun setTitle(text: String) {
        val action = {
            val ab = activity.supportActionBar
            ab?.setDisplayShowTitleEnabled(true)
            ab?.title = text
        }
        // The title is recorded at once, even when showing it waits until the activity is created.
        titleString = text
        if (activity.isCreated)
            action()
        else
            activity.setSetToolbarTitle(action)
    }

    fun setSubtitle(text: String) {
        val ab = activity.supportActionBar
        // An unchanged subtitle is skipped, both now and deferred.
        if (text != ab?.subtitle) {
            val action = {
                ab?.setDisplayShowTitleEnabled(true)
                ab?.subtitle = text
            }
            if (activity.isCreated)
                action()
            else
                activity.setSetToolbarTitle(action)
        }
    }

    fun setActions(actions: Actions) {
        activity.setToolbarActions(actions)
    }
}
