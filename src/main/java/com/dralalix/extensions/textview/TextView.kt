/*
 * Exposes a TextView's current text as a plain String via toString.
 */
package com.dralalix.extensions.textview

import android.widget.TextView

val TextView.string: String
    get() = text.toString()
