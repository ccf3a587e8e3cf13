/*
 * Function object restricted to this file that returns its string argument as is.
 */
package com.dralalix.android.opointapi

private object UntagArticleLambda : (String) -> String {
    override fun invoke(it: String) = it
}
