/*
 * Reacts to each state of a profile-save result: Loading shows the loading dialog, Success hides
 * it and retitles the toolbar with the saved profile's name, and Failure hides it and shows a
 * snackbar.
 */
package com.dralalix.android.views

import com.dralalix.android.R
import com.dralalix.android.model.SaveProfile
import com.dralalix.android.opointapi.OpointApiError
import com.dralalix.extensions.view.activity
import com.dralalix.extensions.view.snackbar
import com.dralalix.extensions.view.toolbar
import com.dralalix.functional.Result
import com.dralalix.functional.invoke
import com.dralalix.utils.Actions

internal class ArticlesViewShowHandler(private val view: ArticlesView) : (Result<OpointApiError, SaveProfile>) -> Unit {

	override operator fun invoke(it: Result<OpointApiError, SaveProfile>) {
		when (it) {
			is Result.Success -> {
				view.loadingDialog.hide()
				view.toolbar().apply {
					title = it.value.name
					// Clears the toolbar's actions while the saved profile is shown.
					actions = Actions.empty
				}
				// The next back press goes home and restores default back handling.
				view.activity.overrideBackBehavior {
					view.goHome()
					view.activity.setDefaultBackBehavior()
				}
			}
			is Result.Failure -> {
				view.loadingDialog.hide()
				view.snackbar(view.context.getString(R.string.cant_create_profile))
			}
			is Result.Loading -> view.loadingDialog.show()
		}
	}

}
