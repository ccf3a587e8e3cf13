/*
 * Builds material-dialogs dialogs for choosing tags, picking a match, naming a new profile and
 * confirming profile deletion. Each turns a user action into a call to a lambda supplied by the
 * caller. The tag-choice and new-profile functions return a builder or an unshown dialog and leave
 * show() to the caller; the match list and deletion dialogs are shown at once. Tag selections are
 * matched to ArticleTag values by id, and selected list indices are mapped back into the list that
 * was passed in.
 */
package common.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.dralalix.android.R
import com.dralalix.android.model.ArticleTag
import com.dralalix.android.model.Filter
import com.dralalix.android.model.MatcheWithPosition

fun Context.showSimpleTagsDialog(tags: List<Filter.SearchTag>, selectedTags: List<ArticleTag>,
                                 onSelectedAction: (List<Filter.SearchTag>) -> Unit): MaterialDialog.Builder {
    // Returns the builder without showing it. The preselected indices are those whose tag id
    // matches any selected ArticleTag id; tags with ids 3, 5, 7 and selected ids 7, 3 give indices
    // 0 and 2.
    return MaterialDialog.Builder(this)
            .title(getString(R.string.choose_tags))
            .items(*tags.map { it.name }.toTypedArray())
            .itemsCallbackMultiChoice(tags.indices.filter { index -> selectedTags.any { item -> tags[index].id == item.id } }.toTypedArray(), object : MaterialDialog.ListCallbackMultiChoice {
                override fun onSelection(dialog: MaterialDialog?, integers: Array<Int>, items: Array<CharSequence>?): Boolean {
                    // The checked indices point into tags, so the result follows the dialog's item
                    // order rather than the order in which items were checked.
                    val selected = integers.map { tags[it] }
                    onSelectedAction(selected)
                    return true
                }
            }).positiveColorRes(R.color.primary_color).widgetColorRes(R.color.primary_color).positiveText(getString(R.string.submit))
}

fun Context.showMatchesListDialog(matches: List<MatcheWithPosition>, action: (MatcheWithPosition) -> Unit) {
    val builder = MaterialDialog.Builder(this).title(R.string.matches).titleColorRes(R.color.blue)
    val adapter = MatchesDialogAdapter()
    adapter.setItems(matches)
    builder.adapter(adapter, LinearLayoutManager(this)).also { adapter.callback = object : MaterialDialog.ListCallback {
        override fun onSelection(dialog: MaterialDialog, view: View?, i: Int, sequence: CharSequence?) {
            // i indexes matches directly, so the adapter must hold the same list in the same
            // order, as set above; the dialog is closed after the action runs.
            action(matches[i])
            dialog.dismiss()
        }
    } }.itemsCallback(object : MaterialDialog.ListCallback {
        override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, sequence: CharSequence?) {

        }
    }).negativeText(getString(R.string.close)).onNegative(object : MaterialDialog.SingleButtonCallback {
        override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {

        }
    }).negativeColorRes(R.color.blue).dividerColorRes(R.color.french_gray)
            .show().also { adapter.dialog = it }
}

fun Context.showTagsDialogWithRanks(tags: List<Filter.SearchTag>, selectedTags: List<ArticleTag>,
                                    onSelectedAction: (List<Filter.SearchTag>) -> Unit): MaterialDialog {
    val adapter = RankTagsAdapter()
    adapter.addAll(tags, selectedTags)
    return MaterialDialog.Builder(this)
            .title(getString(R.string.choose_tags))
            .adapter(adapter, LinearLayoutManager(this)).positiveColorRes(R.color.primary_color)
            .widgetColorRes(R.color.primary_color)
            .positiveText(getString(R.string.submit))
            .onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    // The choice comes from the adapter's own selection state and is read only
                    // when the positive button is pressed; the dialog is returned built but not
                    // shown.
                    onSelectedAction(adapter.selectedTags)
                }
            }).build()
}

fun Context.newProfileDialog(onInputAction: (String) -> Unit): MaterialDialog.Builder {
    // Returns the builder unshown. The input is prefilled with a single space under the
    // profile_title hint, and the entered text is passed on through toString.
    return MaterialDialog.Builder(this)
            .title(getString(R.string.new_profile))
            .inputType(InputType.TYPE_CLASS_TEXT)
            .input(getString(R.string.profile_title), " ", object : MaterialDialog.InputCallback {
                override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                    onInputAction(input.toString())
                }
            })
}

/**
 * Shown immediately. Yes reports true and no reports false, while closing the dialog any other way
 * calls neither.
 */
fun Context.deleteProfileDialog(onAction: (Boolean) -> Unit): MaterialDialog {
    return MaterialDialog.Builder(this).title(R.string.delete_profile_title)
            .content(R.string.delete_profile_question)
            .positiveText(R.string.yes)
            .negativeText(R.string.no).onPositive(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    onAction(true)
                }
            })
            .onNegative(object : MaterialDialog.SingleButtonCallback {
                override fun onClick(materialDialog: MaterialDialog, dialogAction: DialogAction) {
                    onAction(false)
                }
            }).show()
}
