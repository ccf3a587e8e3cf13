/*
 * An EditText that gives up focus when back or enter is pressed. onKey only reacts to key-down
 * events and reports those two keys as consumed, but it runs only once the view is registered as a
 * key listener. onKeyPreIme clears focus when back is released, before the input method sees it.
 */
package com.dralalix.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

class FocusableEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs), View.OnKeyListener {



    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }

        // escape key has been pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus()
            return true
        }

        // enter key has been pressed
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            clearFocus()
            return true
        }
        return false
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            clearFocus()
        } else {
            return super.onKeyPreIme(keyCode, event)
        }
        // False is returned after clearing focus, so the back release still reaches the input
        // method.
        return false
    }
}
