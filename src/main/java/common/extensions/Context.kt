/*
 * Wraps common Context tasks. It builds and shows an AlertDialog from optional parts, and reads
 * string resources with or without format arguments. It also opens a link by parsing it to a Uri
 * and starting an ACTION_VIEW intent, printing any failure instead of throwing it.
 */
package common.extensions

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import com.dralalix.extensions.view.px

/**
 * Shows alert dialog with custom buttons actions
 */

fun Context.dialog(title: String, message: String? = null,
                   contentView: View? = null,
                   positiveText: String? = null, negativeText: String? = null,
                   cancelable: Boolean = true,
                   onPositive: () -> Unit = {},
                   onNegative: () -> Unit = {}): AlertDialog {
    // Each optional part is added only when it is non-null, so a dialog with neither button text
    // has no buttons; both click lambdas default to doing nothing.
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setCancelable(cancelable)
    if (positiveText != null) {
        builder.setPositiveButton(positiveText, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                onPositive()
            }
        })
    }

    if (negativeText != null) {
        builder.setNegativeButton(negativeText, object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                onNegative()
            }
        })
    }
    if (message != null) {
        builder.setMessage(message)
    }

    if (contentView != null) {
        // The two px values are passed in left, top, right, bottom order, so the top inset uses
        // the 20 value and the other three sides use the 24 value.
        val margin = contentView.px(24)
        val topMargin = contentView.px(20)
        builder.setView(contentView, margin, topMargin, margin, margin)
    }

    // show() creates and displays the dialog in one step, so the caller receives a dialog that is
    // already visible.
    return builder.show()
}

fun Context.string(id: Int): String {
    return resources.getString(id)
}

fun Context.string(id: Int, vararg params: Any): String {
    return resources.getString(id, *params)
}


/**
 * Any exception from parsing or starting the activity, such as no app handling ACTION_VIEW for the
 * link, is printed and swallowed, so callers get no failure signal.
 */
fun Context.openLink(link: String) {
    try {
        openUri(link)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

private fun Context.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    startActivity(intent)
}

private fun Context.openUri(url: String) {
    val uri = Uri.parse(url)
    openUri(uri)
}
