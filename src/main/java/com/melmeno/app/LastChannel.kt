/*
 * Stores one channel reference (id, name, poster URL, category id) in a private SharedPreferences
 * file and reads it back. Each save overwrites the previous entry, so only the latest channel is
 * kept. get returns null until an entry with a non-blank id exists. A null poster or category is
 * written as an empty string and turned back into null on read.
 */
package com.melmeno.app

import android.content.Context
import com.melmeno.app.net.PanelApi

/**
 * Persistencia del último canal abierto. Se guarda la referencia del canal
 * (id + nombre + poster + categoría) para poder retomarlo más tarde.
 */
object LastChannel {
    private const val PREFS = "last_channel"
    private const val KEY_ID = "id"
    private const val KEY_NAME = "name"
    private const val KEY_POSTER = "poster"
    private const val KEY_CATEGORY = "category"

    /**
     * Goes through the application context, so any Context passed in reaches the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, channel: PanelApi.ContentItem) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after save already sees the new channel.
        prefs(context).edit()
            .putString(KEY_ID, channel.id)
            .putString(KEY_NAME, channel.name)
            .putString(KEY_POSTER, channel.posterUrl ?: "")
            .putString(KEY_CATEGORY, channel.categoryId ?: "")
            .apply()
    }

    fun get(context: Context): Saved? {
        val p = prefs(context)
        val id = p.getString(KEY_ID, null) ?: return null
        // A stored id made only of whitespace is treated the same as nothing saved.
        if (id.isBlank()) return null
        return Saved(
            id = id,
            name = p.getString(KEY_NAME, "") ?: "",
            posterUrl = p.getString(KEY_POSTER, "")?.takeIf { it.isNotBlank() },
            categoryId = p.getString(KEY_CATEGORY, "")?.takeIf { it.isNotBlank() }
        )
    }

    data class Saved(
        val id: String,
        val name: String,
        val posterUrl: String?,
        val categoryId: String?
    )
}
