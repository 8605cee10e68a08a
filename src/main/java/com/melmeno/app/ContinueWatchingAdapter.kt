/*
 * Shows watch-history entries as rows with a poster, a title and a progress bar, and hands a row's
 * entry back to the caller through onClick when the row is clicked.
 */
package com.melmeno.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ContinueWatchingAdapter(
    private val entries: List<WatchHistory.Entry>,
    private val onClick: (WatchHistory.Entry) -> Unit,
) : RecyclerView.Adapter<ContinueWatchingAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val name: TextView = view.findViewById(R.id.name)
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_continue, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val entry = entries[position]
        holder.name.text = entry.title
        ImageLoader.load(holder.poster, entry.posterUrl)
        // Progress is position over duration in thousandths, clamped to 0..1000; e.g. 30000 of
        // 120000 ms gives 250. A duration of zero or less yields 0 instead of dividing.
        holder.progress.progress = if (entry.durationMs > 0L) {
            ((entry.positionMs * 1000) / entry.durationMs).toInt().coerceIn(0, 1000)
        } else 0
        // Each bind replaces the listener, so a recycled view reports the entry it now shows.
        holder.itemView.setOnClickListener { onClick(entry) }
    }

    override fun getItemCount(): Int = entries.size
}
