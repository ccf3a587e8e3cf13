/*
 * Binds one home-list row for either a profile or a tag. `show` stores the item, then sets the
 * icon, divider, click target, indentation, title colour and count badge. Only profile rows can
 * show a delete button; any other item type throws. `getHomeItem` returns the item from the latest
 * `show` call, or null before the first one.
 */
package com.dralalix.android.views

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.balysv.materialripple.MaterialRippleLayout
import com.dralalix.android.R
import com.dralalix.android.model.AccessPermission
import com.dralalix.android.model.Filter
import com.dralalix.extensions.view.onClick
import common.extensions.dialog
import common.extensions.resourceColor
import common.extensions.string
import common.views.deleteProfileDialog

class ItemHolder(
        view: View,
        val click: (Filter) -> Unit,
        val delete:(Long) -> Unit,
        val context: Context)
    : HomeItemHolder(view, level = HolderLevel.EQUAL) {

    override var view = view

    /**
     * Stays null until `show` runs.
     */
    private var item : HomeItem? = null

    private val title: TextView = view.findViewById(R.id.itemTitle)
    private val deleteView: FrameLayout = view.findViewById(R.id.container) as FrameLayout
    private val count: TextView = view.findViewById(R.id.itemWatcherCount) as TextView
    private val divider: LinearLayout = view.findViewById(R.id.divider) as LinearLayout
    private val image: ImageView = view.findViewById(R.id.itemImage)

    override fun getHomeItem(): HomeItem? = item

    override fun show(item: HomeItem, lastItem: Boolean, showRemoveButton: Boolean) {
        this.item = item

        if(item is HomeItem.ProfileItem){

            image.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_action_lists))
            image.setColorFilter(ContextCompat.getColor(view.context, R.color.bleu_de_france))

            // INVISIBLE hides the last row's divider but keeps its space, unlike GONE.
            if(lastItem)
                divider.visibility = View.INVISIBLE
            else
                divider.visibility = View.VISIBLE

            // The listener is set again on every bind so that a reused holder reports the current
            // item's profile, not an earlier one.
            view.findViewById<MaterialRippleLayout>(R.id.ripple).onClick {
                click(item.profile)
            }

            // Indent grows with nesting depth: a profile at level 2 gets twice the `child_padding`
            // offset as left padding, and level 0 gets none.
            view.setPadding(item.profile.level  * view.context.resources.getDimensionPixelOffset(R.dimen.child_padding), 0 ,0 ,0 )

            title.text = item.profile.name
            // A fresh TextView's default colour resets the title, which a tag bound earlier to
            // this holder may have tinted.
            TextView(view.context).apply{
                title.setTextColor(textColors.defaultColor)
            }

            // A count of zero or less hides the badge.
            if(item.count > 0) {
                count.visibility = View.VISIBLE
                count.text = item.count.toString()
            }else{
                count.visibility = View.GONE
            }

            if(showRemoveButton){
                deleteView.visibility = View.VISIBLE

                // With ENABLED permission, `delete` runs only if the confirmation dialog reports
                // true; otherwise only an explanatory dialog appears and nothing is deleted.
                deleteView.onClick{
                    if(item.permission == AccessPermission.ENABLED){
                        // Delete only once the user has confirmed in the dialog
                        context.deleteProfileDialog (onAction = { if (it) delete(item.profile.id) })
                    }else{
                        context.dialog(
                                title = context.string(R.string.no_permission_dialog_title),
                                message = context.string(R.string.no_permission_dialog_message)
                        )
                    }
                }
            }else {
                deleteView.visibility = View.GONE
            }
        }else if(item is HomeItem.TagItem){
            image.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_action_tag))
            image.setColorFilter(ContextCompat.getColor(view.context, R.color.bleu_de_france))

            // Tag rows never offer removal, whatever `showRemoveButton` says.
            deleteView.visibility = View.GONE

            if(lastItem)
                divider.visibility = View.INVISIBLE
            else
                divider.visibility = View.VISIBLE

            view.findViewById<MaterialRippleLayout>(R.id.ripple).onClick{
                click(item.tag)

            }

            title.text = item.tag.name
            // `Color.parseColor` throws IllegalArgumentException if the converted colour string is
            // not parseable.
            title.setTextColor(Color.parseColor(item.tag.color.resourceColor()))

            // Tags are not nested; the badge shows as on a profile row.
            view.setPadding(0, 0, 0, 0)
            count.visibility = if (item.count > 0) View.VISIBLE else View.GONE
            count.text = item.count.toString()

        }else{
            // Only profile and tag items can be bound here.
            throw IllegalStateException("ItemHolder not valid: $item")
        }
    }

    /**
     * Selection and clear hooks do nothing for this row type.
     */
    override fun onItemSelected() {
    }

    override fun onItemClear() {
    }

}
