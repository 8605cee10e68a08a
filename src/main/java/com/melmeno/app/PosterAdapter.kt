/*
 * Binds a fixed list of content items to item_poster rows. Each row shows the item's name, hands
 * the poster URL to ImageLoader and reports taps through the onClick callback.
 */
package com.melmeno.app

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.databinding.ItemPosterBinding
import com.melmeno.app.net.PanelApi

/** Grilla o fila de carátulas (item_poster). */
class PosterAdapter(
    private val items: List<PanelApi.ContentItem>,
    private val onClick: (PanelApi.ContentItem) -> Unit,
) : RecyclerView.Adapter<PosterAdapter.VH>() {

    class VH(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.binding.name.text = item.name
        /**
         * ImageLoader blanks the view and records this URL for it, so a recycled holder neither
         * keeps nor later receives the previous item's poster.
         */
        ImageLoader.load(holder.binding.poster, item.posterUrl)
        /**
         * The listener is set again on every bind, so a recycled row reports the item it now
         * shows.
         */
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
