/*
 * Returns its string argument unchanged, as a reusable function object.
 */
package com.dralalix.android.views

internal object ArticleHolderIdentity : (String) -> String {
    override fun invoke(it: String) = it
}
