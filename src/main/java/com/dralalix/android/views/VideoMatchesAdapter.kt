/*
 * A ListView adapter over an in-memory list of MatcheWithPosition rows. setItems swaps in the
 * contents and triggers a redraw, while getView reuses recycled rows through a holder stored in
 * the view tag.
 */
package com.dralalix.android.views

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.dralalix.android.R
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.extensions.view.inflate

internal class VideoMatchesAdapter : BaseAdapter() {
    var matchesList: MutableList<MatcheWithPosition> = ArrayList()

    fun setItems(list: List<MatcheWithPosition>) {
        // Copies the items into its own list, so later changes to the caller's list are not seen.
        matchesList.clear()
        matchesList.addAll(list)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, group: ViewGroup): View? {
        val view: View
        val holder: VideoMatchesHolder
        if (convertView != null) {
            view = convertView
            // A recycled row already carries its holder in its tag, so no new inflation or lookup
            // is needed.
            holder = view.tag as VideoMatchesHolder
        } else {
            view = group.inflate(R.layout.matches_list_item)
            holder = VideoMatchesHolder(view)
            view.tag = holder
        }

        holder.setMatche(matchesList[position])

        return view
    }

    override fun getItem(position: Int): MatcheWithPosition {
        return matchesList[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it does not stay stable when items are replaced.
        return position.toLong()
    }

    override fun getCount(): Int {
        return matchesList.size
    }
}
