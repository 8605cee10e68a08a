/*
 * Binds episode rows that combine each episode's number, title and duration with its saved watch
 * position and its download state. Both maps are looked up by episode id. A missing history entry
 * hides the progress bar, and a missing download entry shows the default download symbol. Tapping
 * the row goes to onClick, and tapping the download label goes to onDownloadClick.
 */
package com.melmeno.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melmeno.app.net.PanelApi

class EpisodeAdapter(
    private val episodes: List<PanelApi.Episode>,
    private val history: Map<String, WatchHistory.Entry>,
    private val downloads: Map<String, Downloads.Entry>,
    private val onClick: (PanelApi.Episode) -> Unit,
    private val onDownloadClick: (PanelApi.Episode) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.num)
        val title: TextView = v.findViewById(R.id.title)
        val duration: TextView = v.findViewById(R.id.duration)
        val progress: ProgressBar = v.findViewById(R.id.progress)
        val downloadBtn: TextView = v.findViewById(R.id.download_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = episodes[position]
        holder.num.text = e.episodeNum.toString()
        holder.title.text = e.title
        holder.duration.text = e.duration
        val entry = history[e.id]
        // Requiring durationMs > 0 keeps the division below from dividing by zero.
        if (entry != null && entry.durationMs > 0) {
            holder.progress.visibility = View.VISIBLE
            // The position is scaled to thousandths of the duration, so 30000 ms of 120000 ms
            // gives 250; coerceIn clamps a position past the end to 1000.
            holder.progress.progress =
                ((entry.positionMs * 1000L) / entry.durationMs).toInt().coerceIn(0, 1000)
        } else {
            // Holders are recycled, so the bar must be hidden here, or a bar made visible for an
            // earlier row would stay shown.
            holder.progress.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onClick(e) }

        // Download state indicator
        val dl = downloads[e.id]
        // A null entry and any status other than "done" or "downloading" fall to the else branch,
        // in both this label and the colour below.
        holder.downloadBtn.text = when (dl?.status) {
            "done" -> "✓"
            "downloading" -> "${Downloads.progressPercent(holder.itemView.context, dl)}%"
            else -> "⬇"
        }
        holder.downloadBtn.setTextColor(
            when (dl?.status) {
                "done" -> 0xFF22C55E.toInt()
                "downloading" -> 0xFFFFA500.toInt()
                else -> 0xFF8A8A9A.toInt()
            }
        )
        holder.downloadBtn.setOnClickListener { onDownloadClick(e) }
    }

    override fun getItemCount(): Int = episodes.size
}
