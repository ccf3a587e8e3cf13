/*
 * Extension helpers for Android views: click and text-change listeners, dp and pixel conversion,
 * visibility, toasts and snackbars, layout inflation, status-bar height and a one-shot callback
 * once the view has a size. Several helpers reach the hosting BackstackActivity by casting the
 * view's context, so they throw a cast exception when the view lives in any other context.
 */
package com.dralalix.extensions.view

import android.app.Activity
import android.content.ContextWrapper
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.dralalix.android.R
import com.dralalix.backstack.BackstackActivity
import com.dralalix.utils.ToolbarDelegate

/**
 * The child is looked up once, when the listener is attached, and the action ignores which view
 * was clicked.
 */
fun View.onClick(id: Int, action: () -> Unit) {
    findViewById<View>(id).setOnClickListener { action() }
}

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/**
 * Scales by densityDpi/160 and truncates: at 480 dpi the factor is 3, so 10 dp gives 30 px; at 420
 * dpi 10 dp gives 26.25, returned as 26.
 */
fun View.px(dp: Int): Int {
    with(resources, {
        return (dp * (displayMetrics.densityDpi / 160f)).toInt()
    })
}

/**
 * Inverse of px with the same truncation: at 480 dpi, 31 px gives 10.33, returned as 10.
 */
fun View.dp(px: Int): Int {
    with(resources, {
        return (px / (displayMetrics.densityDpi / 160f)).toInt()
    })
}

/**
 * The id must name a TextView because of the cast; the action receives the whole text after every
 * edit, and the before and during callbacks do nothing.
 */
fun View.onTextChanged(id: Int, action: (String) -> Unit) {
    val view = findViewById<View>(id) as TextView
    view.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(text: Editable) {
            action(text.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Casts the context straight to BackstackActivity, unlike the activity property below, which also
 * unwraps one ContextWrapper.
 */
fun View.toolbar(): ToolbarDelegate = (context as BackstackActivity).toolbarDelegate

/**
 * Runs the builder on the activity's delegate and returns that same delegate.
 */
fun View.toolbar(build: ToolbarDelegate.() -> Unit) = toolbar().apply(build)

fun View.toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun View.beVisible() {
    visibility = View.VISIBLE
}

/**
 * Like beGone below, this returns a lambda instead of acting; visibility changes only when the
 * caller invokes the result.
 */
fun View.beInvisible(): () -> Unit = {
    visibility = View.INVISIBLE
}

fun View.beGone(): () -> Unit = {
    visibility = View.GONE
}

/**
 * Tints the snackbar background, shows it at once and returns the shown instance.
 */
fun View.snackbar(message: String): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT).also {
    it.view.setBackgroundColor(ContextCompat.getColor(it.context, R.color.bleu_de_france))
    it.show()
}

fun View.string(id: Int) = resources.getString(id)

fun View.string(id: Int, vararg params: Any) = resources.getString(id, *params)

/**
 * Inflates with a null root, so the layout's root layout parameters are not resolved and the view
 * is not attached.
 */
fun View.inflate(layout: Int) = LayoutInflater.from(this.context).inflate(layout, null)

/**
 * This group is used only to build layout parameters; the inflated view is not attached.
 */
fun ViewGroup.inflate(layout: Int) = LayoutInflater.from(this.context).inflate(layout, this, false)

fun ViewGroup.inflate(layout: Int, attachToRoot: Boolean) = LayoutInflater.from(this.context).inflate(layout, this, attachToRoot)

fun View.statusBarHeight(): Int {
    with(resources, {
        // getIdentifier returns 0 when the platform dimension does not exist, and the height is
        // then reported as 0.
        val resourceId = getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            getDimensionPixelSize(resourceId)
        } else {
            0
        }
    })
}

/**
 * Calls back at once if the view already has a nonzero width and height; otherwise waits for the
 * next pre-draw pass and fires once with the measured size.
 */
fun View.afterMeasure(callback: (width: Int, height: Int) -> Unit) {
    val width: Int = this.width
    val height: Int = this.height
    if (width > 0 && height > 0) {
        callback(width, height)
    } else {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Reads the observer again because the one first obtained can stop being alive,
                // and removing from a dead observer throws.
                val viewTreeObserver: ViewTreeObserver = this@afterMeasure.viewTreeObserver
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                callback(this@afterMeasure.width, this@afterMeasure.height)
                // Returning true lets the pending draw go ahead.
                return true
            }
        })
    }
}

fun View.parentView() = parent as View

/**
 * Accepts the activity itself or a ContextWrapper directly around it; deeper wrapping or any other
 * context throws a cast exception.
 */
val View.activity: BackstackActivity
    get() = if (context is BackstackActivity) {
        context as BackstackActivity
    } else {
        (context as ContextWrapper).baseContext as BackstackActivity
    }

/**
 * Also returns a lambda; the keyboard is hidden only when the result is invoked, using the decor
 * view's window token.
 */
fun Activity.hideKeyboard(): () -> Unit = {
    val inputMethodManager: InputMethodManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
}
