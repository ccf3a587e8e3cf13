/*
 * Menu-item handler that opens the new-profile dialog and hands its callback on to the view's
 * createNew.
 */
package com.dralalix.android.views

import android.content.Context
import android.view.MenuItem
import com.dralalix.functional.invoke
import common.views.newProfileDialog

internal class SaveToolbarPermAction(private val view: ArticlesView, private val context: Context) : (MenuItem) -> Unit {
    override operator fun invoke(it: MenuItem) {
        context.newProfileDialog({ view.createNew.invoke(it) }).show()
    }
}
