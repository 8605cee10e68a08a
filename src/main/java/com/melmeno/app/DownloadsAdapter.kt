/*
 * Shows download entries as rows with a poster, a title and a progress bar, and passes taps and
 * long presses to the caller's callbacks. Each bind checks the entry's status. "downloading" puts
 * the percentage from Downloads.progressPercent in the title and on the bar. Any other status
 * shows the plain title and a full bar.
 */
package com.melmeno.app

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DownloadsAdapter(
    private val entries: List<Downloads.Entry>,
    private val onClick: (Downloads.Entry) -> Unit,
    private val onRemove: (Downloads.Entry) -> Unit,
) : RecyclerView.Adapter<DownloadsAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val name: TextView = view.findViewById(R.id.name)
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_continue, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = entries[position]
        ImageLoader.load(holder.poster, e.posterUrl)
        if (e.status == "downloading") {
            val pct = Downloads.progressPercent(holder.itemView.context, e)
            holder.name.text = "${e.title} — $pct%"
            // The bar is set on a 0–1000 scale, ten steps per percent, so 42% becomes 420; this
            // matches the 1000 used for the full bar below.
            holder.progress.progress = pct * 10
            holder.progress.progressTintList =
                ColorStateList.valueOf(0xFFFFA500.toInt())
        } else {
            holder.name.text = e.title
            holder.progress.progress = 1000
            holder.progress.progressTintList =
                ColorStateList.valueOf(0xFF22C55E.toInt())
        }
        holder.itemView.setOnClickListener { onClick(e) }
        // Returning true marks the long press as handled once onRemove has run.
        holder.itemView.setOnLongClickListener { onRemove(e); true }
    }

    override fun getItemCount(): Int = entries.size
}
