/*
 * File-private function object whose invoke operator simply returns the passed string unchanged.
 */
package com.dralalix.android.opointapi

private object SearchChartsLambda : (String) -> String {
    override operator fun invoke(it: String) = it
}
