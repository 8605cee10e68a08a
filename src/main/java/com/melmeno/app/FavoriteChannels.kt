/*
 * Stores each user's favorite channel ids as a JSON array string in private SharedPreferences,
 * keyed by username. toggle reads the current set through list, flips one id and writes the whole
 * array back.
 */
package com.melmeno.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object FavoriteChannels {

    private const val PREFS = "favorite_channels"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable data gives an empty set; blank entries are dropped and duplicates
     * collapse.
     */
    fun list(context: Context, username: String): Set<String> {
        val s = prefs(context).getString(username, null) ?: return emptySet()
        val arr = try {
            JSONArray(s)
        } catch (_: Exception) {
            return emptySet()
        }
        return (0 until arr.length()).mapNotNull {
            arr.optString(it).takeIf { v -> v.isNotBlank() }
        }.toSet()
    }

    fun toggle(context: Context, username: String, channelId: String): Boolean {
        val set = list(context, username).toMutableSet()
        // add returns false when the id is already present, so that case removes it; the returned
        // value is the new favorite state.
        val nowFav = if (set.add(channelId)) {
            true
        } else {
            set.remove(channelId)
            false
        }
        val arr = JSONArray()
        set.forEach { arr.put(it) }
        // apply writes asynchronously.
        prefs(context).edit().putString(username, arr.toString()).apply()
        return nowFav
    }
}
