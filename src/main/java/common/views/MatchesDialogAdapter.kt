package common.views

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.dralalix.android.R
import com.dralalix.android.model.MatcheWithPosition
import com.dralalix.android.views.VideoMatchesHolder
import com.dralalix.extensions.view.inflate

/**
 * The rows of the matches dialog, each with its match's name and time. A tap hands the row's
 * position to callback, together with the dialog that was shown.
 */
class MatchesDialogAdapter : RecyclerView.Adapter<MatchesDialogAdapter.Holder>() {
    private val matches = mutableListOf<MatcheWithPosition>()
    var callback: MaterialDialog.ListCallback? = null
    var dialog: MaterialDialog? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val row = VideoMatchesHolder(view)
    }

    fun setItems(list: List<MatcheWithPosition>) {
        matches.clear()
        matches.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent.inflate(R.layout.matches_list_item))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.row.setMatche(matches[position])
        holder.itemView.setOnClickListener {
            callback?.onSelection(dialog, it, holder.adapterPosition, matches[holder.adapterPosition].name)
        }
    }

    override fun getItemCount() = matches.size
}
