/*
 * Shows a fixed list of categories in a RecyclerView. Each row gives the name, the count followed
 * by unitLabel, a lock marker when the id is in lockedIds, and a highlighted background when the
 * id matches selectedId. Taps pass the category to onClick. The adapter never changes selectedId
 * itself, so the caller sets it to move the highlight.
 */
package com.melmeno.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.net.PanelApi

/**
 * unitLabel goes after the count, so a count of 12 shows "12 canales" by default. lockedIds only
 * shows the lock view; taps on locked rows still reach onClick.
 */
class LiveCategoryAdapter(
    private val categories: List<PanelApi.Category>,
    private val unitLabel: String = "canales",
    private val lockedIds: Set<String> = emptySet(),
    private val onClick: (PanelApi.Category) -> Unit
) : RecyclerView.Adapter<LiveCategoryAdapter.VH>() {

    var selectedId: String? = null
        set(value) {
            // Rebind only the previously selected row and the newly selected one.
            val old = categories.indexOfFirst { it.id == field }
            val new = categories.indexOfFirst { it.id == value }
            // The field is assigned before notifying, so the rebound rows compare against the new
            // id in onBindViewHolder.
            field = value
            // An id that is null or not in categories gives -1 from indexOfFirst, and only the
            // other row is refreshed.
            if (old != -1) notifyItemChanged(old)
            if (new != -1) notifyItemChanged(new)
        }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val row: View = view.findViewById(R.id.row)
        val name: TextView = view.findViewById(R.id.name)
        val count: TextView = view.findViewById(R.id.count)
        val lock: TextView = view.findViewById(R.id.lock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        holder.count.text = "${category.count} $unitLabel"
        // Visibility and background are set on every bind in both branches, since a recycled
        // holder would otherwise keep the state of the row it showed before.
        holder.lock.visibility = if (category.id in lockedIds) View.VISIBLE else View.GONE
        holder.row.setBackgroundResource(
            if (category.id == selectedId) R.drawable.row_bg_selected else R.drawable.row_bg
        )
        // The listener captures this row's category and is replaced on each bind.
        holder.itemView.setOnClickListener { onClick(category) }
    }

    override fun getItemCount(): Int = categories.size
}
