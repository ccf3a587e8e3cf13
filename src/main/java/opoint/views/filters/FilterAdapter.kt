/*
 * Adapts a filter container's items to a RecyclerView and shows each row as excluded, included or
 * neither, based on two selection lists. Row holders report user changes through
 * onItemStateChange, which keeps the two lists apart and then calls setupToolbar. A switch found
 * in the given view sets the shared FilterType that every holder receives, and each toggle rebinds
 * all rows. replaceAll must run before container is read.
 */
package opoint.views.filters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.github.glomadrian.materialanimatedswitch.MaterialAnimatedSwitch
import com.dralalix.android.R
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import com.dralalix.android.model.FiltersContainer
import com.dralalix.extensions.view.inflate
import kotlin.properties.Delegates

class FilterAdapter(val setupToolbar: () -> Unit, val view: View) : RecyclerView.Adapter<FilterHolder>() {
    override fun getItemCount(): Int {
        return allItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        // All holders share one callback. The type passed here can go stale, which is why
        // onBindViewHolder sets actualState again on every bind.
        return FilterHolder(type, parent.inflate(R.layout.filter_list_item), onItemStateChange)
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        holder.actualState = type

        // Excluded is checked first, so an item in both lists shows as Excluded. replaceFiltered
        // does not stop the lists from overlapping.
        if (excludedItems.contains(allItems[position])) {
            holder.show(allItems[position], FilterState.Excluded)
        } else if (includedItems.contains(allItems[position])) {
            holder.show(allItems[position], FilterState.Included)
        } else {
            holder.show(allItems[position], FilterState.None)
        }
    }

    fun replaceAll(container: FiltersContainer) {
        this.container = container
        allItems.clear()
        // The items are copied into this adapter's own list, so changes the caller later makes to
        // the container's list are not shown until replaceAll is called again.
        allItems.addAll(container.allItems)
        notifyDataSetChanged()
    }

    fun replaceFiltered(excludedItems: List<Filter>, includedItems: List<Filter>) {
        // Both lists are cleared before filling, so the arguments replace the current selection
        // instead of adding to it.
        this.excludedItems.clear()
        this.excludedItems.addAll(excludedItems)
        this.includedItems.clear()
        this.includedItems.addAll(includedItems)
        notifyDataSetChanged()
    }

    val allItems = arrayListOf<Filter>()
    val excludedItems = arrayListOf<Filter>()
    val includedItems = arrayListOf<Filter>()
    var type: FilterType = FilterType.Included
    /**
     * Delegates.notNull throws if container is read before replaceAll has assigned it.
     */
    var container: FiltersContainer by Delegates.notNull()
    /**
     * Excluded and Included move the item into their list and out of the other; None removes it
     * from both.
     */
    val onItemStateChange: (FilterState, Filter) -> Unit = { state, item ->
        when (state) {
            FilterState.Excluded -> {
                includedItems.remove(item)
                // The contains check keeps duplicates out of the list; matching uses Filter
                // equality.
                if (!excludedItems.contains(item)) {
                    excludedItems.add(item)
                }
            }
            FilterState.Included -> {
                excludedItems.remove(item)
                if (!includedItems.contains(item)) {
                    includedItems.add(item)
                }
            }
            FilterState.None -> {
                excludedItems.remove(item)
                includedItems.remove(item)
            }
        }

        setupToolbar()
    }

    init {
        (view.findViewById(R.id.pin) as MaterialAnimatedSwitch)
                .setOnCheckedChangeListener({
                    // Checked selects Excluded and unchecked selects Included. The full rebind
                    // pushes the new type into every visible holder.
                    type = if (it) FilterType.Excluded else FilterType.Included
                    notifyDataSetChanged()
                })
    }
}
