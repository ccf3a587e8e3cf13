/*
 * Models home list rows as headers, search profiles and tags, each exposing a numeric id.
 */
package com.dralalix.android.views

import com.dralalix.android.model.AccessPermission
import com.dralalix.android.model.Filter

interface HomeItem {

    val id: Long

    data class Header(val title: String) : HomeItem {
        /**
         * Derived from the title's hash, so headers with equal titles share an id.
         */
        override val id: Long
            get() = title.hashCode().toLong()
    }

    /**
     * The count defaults to zero here and in TagItem.
     */
    data class ProfileItem(
            val profile: Filter.SearchProfile,
            val count: Long = 0,
            val permission: AccessPermission,
    ) : HomeItem {
        override val id: Long
            get() = profile.id
    }

    data class TagItem(
            val tag: Filter.SearchTag,
            val count: Long = 0,
    ) : HomeItem {
        override val id: Long
            get() = tag.id
    }
}
