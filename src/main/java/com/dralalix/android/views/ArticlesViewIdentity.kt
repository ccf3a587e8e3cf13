/*
 * Returns its string unchanged; the share action uses it as its join transform.
 */
package com.dralalix.android.views

internal object ArticlesViewIdentity : (String) -> String {
    override fun invoke(it: String) = it
}
