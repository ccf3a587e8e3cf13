/*
 * FrameLayout that exposes window lifecycle through PublishSubjects: window visibility changes
 * signal visible or gone, and detaching from the window signals detached after the superclass has
 * handled it. Only subscribers present at that moment see each signal.
 */
package com.dralalix.ui.rx

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.dralalix.functional.invoke
import rx.subjects.PublishSubject

open class RxLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), RxView
{
    override val visible = PublishSubject.create<Unit>()
    override val gone = PublishSubject.create<Unit>()
    override val detached = PublishSubject.create<Unit>()

    override fun onWindowVisibilityChanged(visibility: Int)
    {
        // INVISIBLE matches neither branch, so it signals no subject.
        when (visibility)
        {
            View.VISIBLE ->  visible()
            View.GONE -> gone()
        }
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()
        detached()
    }
}
