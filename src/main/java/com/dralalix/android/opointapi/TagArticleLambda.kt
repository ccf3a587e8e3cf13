/*
 * Private identity function: calling it yields the same string it was given.
 */
package com.dralalix.android.opointapi

private object TagArticleLambda : (String) -> String {
    override fun invoke(it: String) = it
}
