/*
 * Backs the home list with two lists: the rows (headers, profiles, tags) and the latest watcher
 * counts. replaceAll and replaceWatchers both copy a matching watcher's count onto profile and tag
 * rows. As a result, counts end up applied whichever of the two is called last.
 */
package com.dralalix.android.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dralalix.android.R
import com.dralalix.android.model.Filter
import com.dralalix.extensions.view.inflate
import com.dralalix.functional.invoke

internal class HomeViewAdapter(
        private val homeView: HomeView,
        private val context: Context
) : RecyclerView.Adapter<HomeItemHolder>() {

    /**
     * Read only at bind time, so a change needs a full rebind.
     */
    var showRemoveButton: Boolean = false
    val items = mutableListOf<HomeItem>()
    val watchers = mutableListOf<SectionWatcher>()

    val click: (Filter) -> Unit = { f -> homeView.goToArticles.onNext(f) }

    /**
     * Stable ids must be enabled before any observer registers, which init guarantees; row ids
     * must be unique.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int) = items[position].id

    override fun getItemViewType(position: Int) = when (items[position]) {
        is HomeItem.Header -> HEADER
        else -> ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeItemHolder = when (viewType) {
        HEADER -> HeaderHolder(parent.inflate(R.layout.list_header))
        ITEM -> ItemHolder(parent.inflate(R.layout.main_list_item), click, { homeView.deleteProfile.invoke(it) }, context)
        else -> throw IllegalArgumentException("Invalid holder type: $viewType")
    }

    override fun onBindViewHolder(holder: HomeItemHolder, position: Int) {
        if(holder is ItemHolder ) {
            holder.view.setOnTouchListener { v, event ->
                false
            }
        }
        // Returning false leaves touches unconsumed, so normal click handling still runs.
        holder.view.setOnTouchListener { view, motionEvent ->  false }
        // The second argument is true only for the final row: with 3 items, position 2.
        holder.show(items[position], items.size - 1 == position, showRemoveButton)
    }

    fun replaceAll(items: List<HomeItem>) {
        this.items.clear()
        // apply watcher count too

        this.items.addAll(items.map {
            var i = it
            when (val c = i) {
                is HomeItem.ProfileItem -> {
                    // Matches the row's filter to a watcher's filter by equality; the first match
                    // wins, and unmatched rows keep their current count.
                    val watcher = watchers.find { c.profile == it.watchFilter.filter }
                    if (watcher != null) {
                        i = c.copy(count = watcher.count)
                    }
                }
                is HomeItem.TagItem -> {
                    val watcher = watchers.find { c.tag == it.watchFilter.filter }
                    if (watcher != null) {
                        i = c.copy(count = watcher.count)
                    }
                }
            }

            i
        })

        notifyDataSetChanged()
    }


    /**
     * Inside the loop, watchers is the parameter, not the field, though both hold the same
     * entries. Current rows are rebuilt with the new counts, then swapped in and redrawn.
     */
    fun replaceWatchers(watchers: List<SectionWatcher>) {
        this.watchers.clear()
        this.watchers.addAll(watchers)

        items.map {
            var i = it
            when (val c = i) {
                is HomeItem.ProfileItem -> {
                    val watcher = watchers.find { c.profile == it.watchFilter.filter }
                    if (watcher != null) {
                        i = c.copy(count = watcher.count)
                    }
                }
                is HomeItem.TagItem -> {
                    val watcher = watchers.find { c.tag == it.watchFilter.filter }
                    if (watcher != null) {
                        i = c.copy(count = watcher.count)
                    }
                }
            }

            i
        }.also {
            items.clear()
            items.addAll(it)
            notifyDataSetChanged()
        }
    }

    companion object {
        val HEADER = 0
        val ITEM = 1
    }
}
