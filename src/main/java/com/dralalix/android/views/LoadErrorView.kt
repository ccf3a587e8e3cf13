/*
 * Shows one of three states: a progress wheel, an error message, or an error message with a retry
 * button. loadAgainAction stores a callback. execute switches to the progress state and then
 * invokes that callback. The retry button is wired to execute once inflation finishes.
 */
package com.dralalix.android.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.dralalix.android.R
import com.dralalix.extensions.view.onClick
import com.dralalix.ui.rx.RxLayout
import com.pnikosis.materialishprogress.ProgressWheel

class LoadErrorView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {

    /**
     * Starts as a no-op, so calling execute before loadAgainAction only shows the progress wheel.
     */
    private var action = {}

    private val progress: ProgressWheel get() = findViewById(R.id.progress) as ProgressWheel
    private val tryAgain: TextView get() = findViewById(R.id.tryAgain) as TextView
    private val tryAgainText: TextView get() = findViewById(R.id.tryAgainText) as TextView

    override fun onFinishInflate() {
        super.onFinishInflate()

        tryAgain.onClick { execute() }
    }

    private fun showLoading() {
        progress.visibility = View.VISIBLE
        tryAgain.visibility = View.GONE
        tryAgainText.visibility = View.GONE
    }

    fun hideLoading() {
        progress.visibility = View.GONE
        tryAgain.visibility = View.GONE
        tryAgainText.visibility = View.GONE
    }

    /**
     * Children are reset to the progress state before the whole view goes GONE, so making it
     * visible again shows loading.
     */
    fun hideLayout() {
        tryAgain.visibility = View.GONE
        tryAgainText.visibility = View.GONE
        progress.visibility = View.VISIBLE

        visibility = View.GONE
    }

    /**
     * Unlike showErrorWithTryAgainButton, this leaves the retry button's visibility as it was.
     */
    fun showError(error: String) {
        progress.visibility = View.GONE
        tryAgainText.text = error
        tryAgainText.visibility = View.VISIBLE
    }

    fun showErrorWithTryAgainButton(error: String) {
        progress.visibility = View.GONE
        tryAgain.visibility = View.VISIBLE
        tryAgainText.text = error
        tryAgainText.visibility = View.VISIBLE
    }

    fun loadAgainAction(action: () -> Unit): LoadErrorView {
        this.action = action
        return this
    }

    fun execute() {
        showLoading()
        action.invoke()
    }
}
