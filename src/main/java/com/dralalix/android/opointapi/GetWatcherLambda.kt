/*
 * Private identity function object: invoking it returns its string argument unchanged, usable only
 * within this file.
 */
package com.dralalix.android.opointapi

private object GetWatcherLambda : (String) -> String {
    override fun invoke(it: String): String {
        return it
    }
}
