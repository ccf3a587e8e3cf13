package com.dralalix.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * A TextView that hides itself while its text is empty and shows itself when it has some.
 */
class AutoHideTextView(context: Context, attrs: AttributeSet) : TextView(context, attrs) {

    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text, type)
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
