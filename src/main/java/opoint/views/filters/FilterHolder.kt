/*
 * Binds a Filter to a RecyclerView row with its title and an include or exclude icon, and reports
 * each state change to onItemStateChange. show stores the item and applies a starting state.
 * Clicks then choose the next state from actualState and the current state. changeState records
 * the state, calls the callback, then sets icon visibility.
 */
package opoint.views.filters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dralalix.android.R
import com.dralalix.android.model.Filter
import com.dralalix.android.model.FilterType
import kotlin.properties.Delegates

class FilterHolder(var actualState: FilterType, view: View, val onItemStateChange: (FilterState, Filter) -> Unit) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.filterTitle)
    val excluded: ImageView = view.findViewById(R.id.filterExcluded)
    val included: ImageView = view.findViewById(R.id.filterIncluded)
    /**
     * Reading this before show has set it throws IllegalStateException, which a click on an
     * unbound row would trigger inside changeState.
     */
    var item: Filter by Delegates.notNull()
    var state: FilterState = FilterState.None

    init {
        view.setOnClickListener {
            // A click toggles between None and the holder's own filter type
            if(actualState == FilterType.Included) {
                when (state) {
                    FilterState.None -> changeState(FilterState.Included)
                    FilterState.Included -> changeState(FilterState.None)
                    // The opposite state is replaced by this holder's type rather than cleared, so
                    // Excluded goes to Included and a further click goes to None.
                    FilterState.Excluded -> changeState(FilterState.Included)
                }
            } else {
                when (state) {
                    FilterState.None -> changeState(FilterState.Excluded)
                    FilterState.Included -> changeState(FilterState.Excluded)
                    FilterState.Excluded -> changeState(FilterState.None)
                }
            }
        }
    }

    fun show(item: Filter, state: FilterState) {
        this.item = item
        title.text = item.title
        changeState(state)
    }

    fun changeState(state: FilterState) {
        this.state = state
        // This also runs during show, so binding reports the state it was given.
        onItemStateChange(state, item)
        when(state) {
            FilterState.None -> {
                excluded.visibility = View.GONE
                included.visibility = View.GONE
            }
            FilterState.Included -> {
                excluded.visibility = View.GONE
                included.visibility = View.VISIBLE
            }
            FilterState.Excluded -> {
                excluded.visibility = View.VISIBLE
                included.visibility = View.GONE
            }
        }
    }
}
