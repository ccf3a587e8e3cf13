/*
 * Holds one parent search profile together with its list of child profiles.
 */
package com.dralalix.android.model

data class ProfileTree(
    val parentProfile: Filter.SearchProfile,
    val childs: List<Filter.SearchProfile>
)
