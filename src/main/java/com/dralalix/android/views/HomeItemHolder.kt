/*
 * Base for home list view holders. show binds an item, flagged as last and with or without a
 * remove button, and getHomeItem returns the bound item.
 */
package com.dralalix.android.views

import android.support.v7.widget.RecyclerView
import android.view.View
import itemtouchhelperdemo.helper.ItemTouchHelperViewHolder

abstract class HomeItemHolder(open var view: View, open var level: HolderLevel) : RecyclerView.ViewHolder(view), ItemTouchHelperViewHolder {

    abstract fun show(item: HomeItem, lastItem: Boolean, showRemoveButton: Boolean)

    abstract fun getHomeItem(): HomeItem?
}
