/*
 * Identity mapping from String to String, private to this file, returning its input.
 */
package com.dralalix.android.opointapi

private object SearchArticlesLambda : (String) -> String {
    override fun invoke(it: String): String {
        return it
    }
}
