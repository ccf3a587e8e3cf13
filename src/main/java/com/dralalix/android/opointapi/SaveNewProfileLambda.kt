/*
 * File-private function object that hands back the given string exactly as received.
 */
package com.dralalix.android.opointapi

private object SaveNewProfileLambda : (String) -> String {
    override fun invoke(it: String): String {
        return it
    }
}
