/*
 * Shows a fixed list of channels, each row with a 1-based number, logo, name, favorite star and a
 * highlighted background for selectedId. Row clicks go to onClick and star clicks go to
 * onToggleFavorite. The star reflects favoriteIds as it is when the row is bound, so it changes
 * only when the row is bound again. Key listeners move D-pad focus between the row and its star,
 * and a left press on a row goes to onBack when one is given. positionOf gives the row index of a
 * channel id.
 */
package com.melmeno.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.net.PanelApi

class LiveChannelAdapter(
    private val channels: List<PanelApi.ContentItem>,
    private val favoriteIds: Set<String>,
    private val onClick: (PanelApi.ContentItem) -> Unit,
    private val onToggleFavorite: (PanelApi.ContentItem) -> Unit,
    private val onBack: (() -> Unit)? = null
) : RecyclerView.Adapter<LiveChannelAdapter.VH>() {

    /**
     * This is the same two-row rebind as for categories. An id not in channels gives -1, and only
     * the other row is refreshed.
     */
    var selectedId: String? = null
        set(value) {
            val old = channels.indexOfFirst { it.id == field }
            val new = channels.indexOfFirst { it.id == value }
            field = value
            if (old != -1) notifyItemChanged(old)
            if (new != -1) notifyItemChanged(new)
        }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val row: View = view.findViewById(R.id.row)
        val num: TextView = view.findViewById(R.id.num)
        val logo: ImageView = view.findViewById(R.id.logo)
        val name: TextView = view.findViewById(R.id.name)
        val fav: TextView = view.findViewById(R.id.fav)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val channel = channels[position]
        // The number is the list position plus one, so the first row shows 1. It follows list
        // order, not any channel field.
        holder.num.text = (position + 1).toString()
        holder.name.text = channel.name
        ImageLoader.load(holder.logo, channel.posterUrl)
        holder.row.setBackgroundResource(
            if (channel.id == selectedId) R.drawable.row_bg_selected else R.drawable.row_bg
        )

        val isFav = channel.id in favoriteIds
        holder.fav.text = if (isFav) "★" else "☆"
        // The ARGB literals exceed Int.MAX_VALUE and so are Long in Kotlin, which is why toInt()
        // is needed.
        holder.fav.setTextColor(if (isFav) 0xFFFFD54A.toInt() else 0xFF8A8A9A.toInt())
        holder.fav.setOnClickListener { onToggleFavorite(channel) }

        holder.itemView.setOnClickListener { onClick(channel) }

        // D-pad navigation: right moves focus to the ★ button, left on the row
        // calls onBack when set, left on the ★ button returns to the row.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Returning true consumes the key, so the system's own focus search does not also move
            // focus. Returning false leaves keys such as up and down to the list.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    holder.fav.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val goBack = onBack
                    // When onBack is null the key is not consumed, and the system's normal
                    // leftward focus move applies.
                    if (goBack != null) {
                        goBack()
                        true
                    } else false
                }
                else -> false
            }
        }
        // The star needs its own listener because key events go to the focused view, so once the
        // star has focus the row's listener no longer sees them. Keys other than left on the star
        // fall through to the system.
        holder.fav.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                holder.itemView.requestFocus()
                true
            } else false
        }
    }

    override fun getItemCount(): Int = channels.size

    /** Posición en el dataset de un canal por su id, o -1 si no está. */
    fun positionOf(id: String): Int = channels.indexOfFirst { it.id == id }
}
