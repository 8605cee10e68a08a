/*
 * Binds a fixed list of content items to item_hero cards in a RecyclerView, showing each item's
 * name and poster. Every card shows the same categoryLabel, and a tap passes that card's item to
 * onClick.
 */
package com.melmeno.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.net.PanelApi

class HeroAdapter(
    private val items: List<PanelApi.ContentItem>,
    private val categoryLabel: String,
    private val onClick: (PanelApi.ContentItem) -> Unit
) : RecyclerView.Adapter<HeroAdapter.VH>() {

    /**
     * Looks up its three views once per inflated card, so later binds reuse them.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val name: TextView = view.findViewById(R.id.name)
        val category: TextView = view.findViewById(R.id.category)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_hero, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.category.text = categoryLabel
        ImageLoader.load(holder.poster, item.posterUrl)
        // The listener is replaced on each bind, so a recycled card reports the item it currently
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
