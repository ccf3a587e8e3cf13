/*
 * A mutable list of ProfilesResponseItem; every override only delegates to ArrayList, so behaviour
 * matches a plain ArrayList.
 */
package com.dralalix.android.opointapi

import java.util.ArrayList

class ProfilesResponse : ArrayList<ProfilesResponseItem>(){
    override fun contains(element: ProfilesResponseItem): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: ProfilesResponseItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: ProfilesResponseItem): Int {
        return super.lastIndexOf(element)
    }

    /**
     * Equality here is reference identity, because ProfilesResponseItem defines no equals of its
     * own.
     */
    override fun remove(element: ProfilesResponseItem): Boolean {
        return super.remove(element)
    }

    /**
     * Delegates to removeAt, which returns the removed item and throws IndexOutOfBoundsException
     * for an index outside 0 until size.
     */
    fun removeAtIndex(index:Int): ProfilesResponseItem {
        return removeAt(index)
    }

    override fun removeAt(index: Int): ProfilesResponseItem {
        return super.removeAt(index)
    }
}
