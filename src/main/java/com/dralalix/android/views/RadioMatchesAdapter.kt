/*
 * A ListView adapter over MatcheWithPosition items. setItems replaces the contents and redraws the
 * list. getView reuses recycled rows, keeping a RadioMatchesHolder in each row's tag.
 */
package com.dralalix.android.views

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.dralalix.android.R
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.extensions.view.inflate

internal class RadioMatchesAdapter : BaseAdapter() {

    var matchesList: MutableList<MatcheWithPosition> = mutableListOf()

    fun setItems(list: List<MatcheWithPosition>) {
        matchesList.clear()
        matchesList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A recycled view is assumed to carry the holder tag set when this method inflated it.
     */
    override fun getView(position: Int, view: View?, group: ViewGroup): View? {
        val v: View
        val holder: RadioMatchesHolder

        if (view != null) {
            v = view
            holder = view.tag as RadioMatchesHolder
        } else {
            v = group.inflate(R.layout.matches_list_item)
            holder = RadioMatchesHolder(v)
            v.tag = holder
        }
        holder.setMatche(matchesList[position])
        return v
    }

    override fun getItem(position: Int): MatcheWithPosition = matchesList[position]

    /**
     * The id is just the position, so ids don't follow items across setItems.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = matchesList.size
}
