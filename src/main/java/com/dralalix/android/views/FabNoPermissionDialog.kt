/*
 * Wraps a floating action button as a no-argument function, so it can be passed wherever a () ->
 * Unit callback is expected.
 */
package com.dralalix.android.views

import com.github.clans.fab.FloatingActionButton
import com.dralalix.android.R
import com.dralalix.extensions.view.string
import common.extensions.dialog

/**
 * Shows the no-permission dialog.
 */
class FabNoPermissionDialog(private val button: FloatingActionButton) : () -> Unit{
    override fun invoke() {
        // The button supplies both the context and the string lookups.
        button.context.dialog(
                button.string(R.string.no_permission_dialog_title),
                button.string(R.string.no_permission_dialog_message))
    }
}
