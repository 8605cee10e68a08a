package com.melmeno.app

import android.content.Context
import com.melmeno.app.net.PanelApi
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caché en disco del contenido precargado (categorías + items + cuenta).
 *
 * La caché se considera reciente mientras tenga menos de [MAX_AGE_MS]; ver [isFresh].
 */
object ContentCache {

    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms.
     */
    private const val MAX_AGE_MS = 8L * 60 * 60 * 1000 // 8 horas

    data class Cached(
        val categories: Map<PanelApi.ContentType, List<PanelApi.Category>>,
        val items: Map<PanelApi.ContentType, List<PanelApi.ContentItem>>,
        val accountInfo: PanelApi.AccountInfo?,
    )

    /**
     * The file is keyed by the username's hashCode, not the name itself. A negative hash puts a
     * minus sign in the file name.
     */
    private fun file(context: Context, username: String): File =
        File(context.filesDir, "content_cache_${username.hashCode()}.json")

    /** ¿La caché de este usuario existe y tiene menos de la edad máxima? */
    fun isFresh(context: Context, username: String): Boolean {
        val f = file(context, username)
        /**
         * Age comes from the file's modification time, so every save restarts the clock. If the
         * system clock moves backwards, the difference goes negative and the cache still counts as
         * fresh.
         */
        return f.exists() && (System.currentTimeMillis() - f.lastModified()) < MAX_AGE_MS
    }

    fun load(context: Context, username: String): Cached? {
        val f = file(context, username)
        if (!f.exists()) return null
        return try {
            val root = JSONObject(f.readText())
            // Every ContentType gets a key. A missing or non-array entry becomes an empty list.
            val cats = PanelApi.ContentType.values().associateWith { type ->
                readCategories(root.optJSONArray("cat_${type.name}"))
            }
            val items = PanelApi.ContentType.values().associateWith { type ->
                readItems(root.optJSONArray("items_${type.name}"))
            }
            val acc = root.optJSONObject("account")?.let {
                PanelApi.AccountInfo(
                    it.optString("status"),
                    it.optLong("exp"),
                    it.optInt("active"),
                    it.optInt("max"),
                )
            }
            Cached(cats, items, acc)
        } catch (e: Exception) {
            null
        }
    }

    // --- Datos de cuenta --------------------------------------------------
    // Archivo liviano propio de la cuenta (status / exp / conexiones). Lo escribe
    // [save] cuando trae datos de cuenta, y [loadAccountInfo] al migrarlos desde el
    // caché de contenido completo.
    private fun accountFile(context: Context, username: String): File =
        File(context.filesDir, "account_${username.hashCode()}.json")

    /** Caché en memoria de los datos de cuenta (para no releer disco). */
    private val accountMemo = mutableMapOf<String, PanelApi.AccountInfo?>()

    /**
     * Lee los datos de cuenta cacheados. Prefiere el archivo liviano de cuenta; si no
     * existe, cae al bloque "account" del caché de contenido completo. Memoizado.
     */
    fun loadAccountInfo(context: Context, username: String): PanelApi.AccountInfo? {
        // The memo also stores null. This line only returns a non-null hit.
        accountMemo[username]?.let { return it }
        // A user already looked up with no account data returns null here without reading the disk
        // again, until save replaces the entry.
        if (accountMemo.containsKey(username)) return null

        var info = readAccountFile(accountFile(context, username))
        if (info == null) {
            info = readAccountFromFullCache(context, username)
            // Copying into the light file lets later cold starts skip parsing the full content
            // cache.
            if (info != null) saveAccountInfo(context, username, info)  // migrar
        }
        accountMemo[username] = info
        return info
    }

    private fun readAccountFile(f: File): PanelApi.AccountInfo? {
        if (!f.exists()) return null
        return try {
            parseAccount(JSONObject(f.readText()))
        } catch (e: Exception) {
            null
        }
    }

    private fun readAccountFromFullCache(context: Context, username: String): PanelApi.AccountInfo? {
        val f = file(context, username)
        if (!f.exists()) return null
        return try {
            JSONObject(f.readText()).optJSONObject("account")?.let { parseAccount(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseAccount(o: JSONObject): PanelApi.AccountInfo =
        PanelApi.AccountInfo(
            status = o.optString("status"),
            expDate = o.optLong("exp"),
            activeConnections = o.optInt("active"),
            maxConnections = o.optInt("max"),
        )

    private fun accountJson(info: PanelApi.AccountInfo): JSONObject = JSONObject()
        .put("status", info.status)
        .put("exp", info.expDate)
        .put("active", info.activeConnections)
        .put("max", info.maxConnections)

    private fun saveAccountInfo(context: Context, username: String, info: PanelApi.AccountInfo) {
        try {
            accountFile(context, username).writeText(accountJson(info).toString())
        } catch (e: Exception) {
            // ignorado: la escritura es best-effort
        }
    }

    fun save(
        context: Context,
        username: String,
        categories: Map<PanelApi.ContentType, List<PanelApi.Category>>,
        items: Map<PanelApi.ContentType, List<PanelApi.ContentItem>>,
        accountInfo: PanelApi.AccountInfo?,
    ) {
        val root = JSONObject()
        PanelApi.ContentType.values().forEach { type ->
            root.put("cat_${type.name}", writeCategories(categories[type].orEmpty()))
            root.put("items_${type.name}", writeItems(items[type].orEmpty()))
        }
        // El bloque de cuenta y el archivo liviano solo se escriben si hay datos de
        // cuenta; el caché en memoria se actualiza siempre.
        if (accountInfo != null) {
            root.put("account", accountJson(accountInfo))
            // The light account file is written before the full cache, so it can exist even if the
            // full write below fails.
            saveAccountInfo(context, username, accountInfo)
        }
        // This runs even when accountInfo is null. Later loadAccountInfo calls then return null
        // from memory, even if an older account file is still on disk.
        accountMemo[username] = accountInfo
        try {
            file(context, username).writeText(root.toString())
        } catch (e: Exception) {
            // Caché es best-effort: ignoramos fallos de escritura.
        }
    }

    private fun writeCategories(list: List<PanelApi.Category>): JSONArray {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("count", it.count))
        }
        return arr
    }

    private fun readCategories(arr: JSONArray?): List<PanelApi.Category> {
        if (arr == null) return emptyList()
        // Entries that are not JSON objects are skipped, not turned into defaults.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PanelApi.Category(o.optString("id"), o.optString("name"), o.optInt("count"))
        }
    }

    private fun writeItems(list: List<PanelApi.ContentItem>): JSONArray {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("poster", it.posterUrl ?: "")
                    .put("cat", it.categoryId ?: "")
                    .put("added", it.addedAt)
            )
        }
        return arr
    }

    private fun readItems(arr: JSONArray?): List<PanelApi.ContentItem> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PanelApi.ContentItem(
                id = o.optString("id"),
                name = o.optString("name"),
                posterUrl = o.optString("poster").ifBlank { null },
                categoryId = o.optString("cat").ifBlank { null },
                addedAt = o.optLong("added"),
            )
        }
    }
}
