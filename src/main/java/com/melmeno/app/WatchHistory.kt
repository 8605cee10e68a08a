/*
 * Keeps played items with resume positions as a single JSON array string in SharedPreferences.
 * Every public call parses the whole array through readAll. save and remove then rewrite all of it
 * through writeAll. Entries are matched on username, type and itemId together.
 */
package com.melmeno.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently played items with resume position, kept separately per username.
 * Stored as one JSON blob in SharedPreferences (small — holds only the last MAX_ENTRIES played).
 */
object WatchHistory {

    data class Entry(
        val username: String,
        val type: String,
        val itemId: String,
        val title: String,
        val posterUrl: String?,
        val streamUrl: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
        val seriesId: String? = null,
        val seriesName: String? = null,
        val season: Int? = null
    )

    private const val PREFS = "watch_history"
    private const val KEY = "entries_json"
    private const val MAX_ENTRIES = 15

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readAll(context: Context): List<Entry> {
        val json = prefs(context).getString(KEY, null) ?: return emptyList()
        // Stored text that does not parse is treated as an empty history, and the next save
        // replaces it.
        val arr = try { JSONArray(json) } catch (e: Exception) { return emptyList() }
        val result = ArrayList<Entry>()
        for (i in 0 until arr.length()) {
            // Array elements that are not JSON objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // writeAll stores null strings as "", and ifBlank turns any blank value back into
            // null. A season is null only when its key is absent.
            result.add(
                Entry(
                    username = o.optString("user"),
                    type = o.optString("type"),
                    itemId = o.optString("id"),
                    title = o.optString("title"),
                    posterUrl = o.optString("poster").ifBlank { null },
                    streamUrl = o.optString("url"),
                    positionMs = o.optLong("pos"),
                    durationMs = o.optLong("dur"),
                    updatedAt = o.optLong("at"),
                    seriesId = o.optString("series_id").ifBlank { null },
                    seriesName = o.optString("series_name").ifBlank { null },
                    season = if (o.has("season")) o.optInt("season") else null
                )
            )
        }
        return result
    }

    private fun writeAll(context: Context, entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(
                JSONObject()
                    .put("user", e.username).put("type", e.type).put("id", e.itemId)
                    .put("title", e.title).put("poster", e.posterUrl ?: "")
                    .put("url", e.streamUrl).put("pos", e.positionMs).put("dur", e.durationMs)
                    .put("at", e.updatedAt).put("series_id", e.seriesId ?: "")
                    .put("series_name", e.seriesName ?: "").apply {
                        // season is written only when it is non-null, so readAll's has("season")
                        // check can restore null.
                        e.season?.let { put("season", it) }
                    }
            )
        }
        // apply() commits in the background, but later reads of the same preferences see the new
        // string at once.
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Storage order reflects save order, so the list is re-sorted here with the most recent
     * updatedAt first.
     */
    fun list(context: Context, username: String): List<Entry> =
        readAll(context).filter { it.username == username }.sortedByDescending { it.updatedAt }

    fun find(context: Context, username: String, type: String, itemId: String): Entry? =
        readAll(context).firstOrNull { it.username == username && it.type == type && it.itemId == itemId }

    fun save(context: Context, entry: Entry) {
        val current = readAll(context).filterNot {
            it.username == entry.username && it.type == entry.type && it.itemId == entry.itemId
        }
        // The entry goes in front, and any earlier copy of it is already removed. The cap counts
        // all users together. With 15 stored entries, a new save for one user drops the last entry
        // even if another user owns it.
        val updated = (listOf(entry) + current).take(MAX_ENTRIES)
        writeAll(context, updated)
    }

    fun remove(context: Context, username: String, type: String, itemId: String) {
        val updated = readAll(context).filterNot {
            it.username == username && it.type == type && it.itemId == itemId
        }
        writeAll(context, updated)
    }
}
