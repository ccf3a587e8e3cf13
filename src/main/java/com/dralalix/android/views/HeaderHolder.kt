/*
 * Binds a header row of the home list by showing the header's title. It registers at level EQUAL
 * and does nothing on drag select or clear.
 */
package com.dralalix.android.views

import android.view.View
import android.widget.TextView
import com.dralalix.android.R

class HeaderHolder(override var view: View) : HomeItemHolder(view, HolderLevel.EQUAL) {

    private val title: TextView = view.findViewById(R.id.headerTitle)

    private var item: HomeItem? = null

    override fun getHomeItem(): HomeItem? = item

    override fun show(item: HomeItem, lastItem: Boolean, showRemoveButton: Boolean) {
        this.item = item

        // Any other HomeItem type throws, so only headers may be bound to this holder.
        if (item is HomeItem.Header) {
            title.text = item.title
        } else {
            throw IllegalStateException("ItemHolder not valid: $item")
        }
    }

    override fun onItemSelected() {
    }

    override fun onItemClear() {
    }

}
