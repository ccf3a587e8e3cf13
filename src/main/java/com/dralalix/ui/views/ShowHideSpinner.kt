package com.dralalix.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner
import com.dralalix.utils.bg

class ShowHideSpinner(context: Context?, attrs: AttributeSet?) : Spinner(context, attrs) {

    var opened = false
    /**
     * Defaults to a no-op so the focus handler can call it before any listener is set.
     */
    var spinnerClosed: () -> Unit = { }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Regaining window focus after a click is read as the dropdown closing, once per opening.
        if (opened && hasWindowFocus) {
            opened = false
            bg("focused clocded")
            spinnerClosed()
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        // Compare before calling super, because afterwards selectedItemPosition already equals
        // position.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int) {
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    /**
     * Only one close listener is kept; a new one replaces the old.
     */
    fun setOnCloseListener(action: () -> Unit) {
        spinnerClosed = action
    }

    override fun performClick(): Boolean {
        // register that the Spinner was opened so we have a status
        // indicator for the activity(which may lose focus for some other
        // reasons)
        opened = true
        return super.performClick()
    }


}
