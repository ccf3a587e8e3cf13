package common.views

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.dralalix.android.model.ArticleTag
import com.dralalix.android.model.Filter

/**
 * The rows of the tag dialog, one checkable row a tag. A tap toggles the tag in selectedTags.
 */
class RankTagsAdapter : RecyclerView.Adapter<RankTagsAdapter.Holder>() {
    private val tags = mutableListOf<Filter.SearchTag>()
    val selectedTags = mutableListOf<Filter.SearchTag>()

    class Holder(val text: CheckedTextView) : RecyclerView.ViewHolder(text)

    /**
     * A tag starts selected when one of the article's tags has its id.
     */
    fun addAll(tags: List<Filter.SearchTag>, selected: List<ArticleTag>) {
        this.tags.addAll(tags)
        selectedTags.addAll(tags.filter { tag -> selected.any { it.id == tag.id } })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = tags[position]
        holder.text.text = tag.name
        holder.text.isChecked = tag in selectedTags
        holder.text.setOnClickListener {
            if (!selectedTags.remove(tag)) selectedTags.add(tag)
            notifyItemChanged(holder.adapterPosition)
        }
    }

    override fun getItemCount() = tags.size
}
