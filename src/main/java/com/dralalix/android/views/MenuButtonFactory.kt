/*
 * Builds a fresh mini FloatingActionButton on each invocation, coloured from the app's primary
 * colour resources, so callers can use it as a no-argument button supplier.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v4.content.ContextCompat
import com.github.clans.fab.FloatingActionButton
import com.dralalix.android.R

internal class MenuButtonFactory(private val context: Context) : () -> FloatingActionButton {

    override fun invoke(): FloatingActionButton {
        return FloatingActionButton(this.context).apply {
            setButtonSize(FloatingActionButton.SIZE_MINI)
            // Pressed and ripple states share the ripple colour resource, while the normal state
            // uses the primary colour, all resolved against the constructor's context.
            setColorPressed(ContextCompat.getColor(this@MenuButtonFactory.context, R.color.primary_color_ripple))
            setColorRipple(ContextCompat.getColor(this@MenuButtonFactory.context, R.color.primary_color_ripple))
            setColorNormal(ContextCompat.getColor(this@MenuButtonFactory.context, R.color.primary_color))

        }
    }
}
