package com.melmeno.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Descargas locales para ver contenido sin conexion.
 *
 * Las entradas se guardan como JSON en SharedPreferences y los archivos en la carpeta
 * de peliculas propia de la app. La descarga la ejecuta [DownloadWorkerService], un
 * foreground service que informa el progreso y el final con [reportProgress] y
 * [finishDownload]. Estos archivos los lee el reproductor (ver [localUriFor]).
 */
object Downloads {
    private const val PREFS = "downloads"
    private const val KEY = "entries_json"

    data class Entry(
        val username: String,
        val type: String,
        val itemId: String,
        val title: String,
        val posterUrl: String?,
        /** Ruta local del archivo descargado. */
        val localPath: String,
        /** "downloading" o "done". */
        val status: String,
        // Datos de la serie; null si no se indican.
        val seriesId: String? = null,
        val seriesName: String? = null,
        val season: Int? = null
    )

    // Clave compuesta por tipo e id del item.
    private fun key(type: String, itemId: String) = "$type:$itemId"
    /**
     * The key leaves out the username, so two users downloading the same item share progress,
     * active state, cancel marks and connection.
     */
    private fun key(e: Entry) = key(e.type, e.itemId)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readAll(context: Context): List<Entry> {
        // A missing value or unparseable JSON both give an empty list, so the next write replaces
        // whatever was stored.
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                Entry(
                    username = o.optString("user"),
                    type = o.optString("type"),
                    itemId = o.optString("id"),
                    title = o.optString("title"),
                    posterUrl = o.optString("poster").ifBlank { null },
                    localPath = o.optString("path"),
                    status = o.optString("status"),
                    seriesId = o.optString("series_id").ifBlank { null },
                    seriesName = o.optString("series_name").ifBlank { null },
                    season = if (o.has("season")) o.optInt("season") else null
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun writeAll(context: Context, entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach {
            val o = JSONObject()
                .put("user", it.username).put("type", it.type).put("id", it.itemId)
                .put("title", it.title).put("poster", it.posterUrl ?: "")
                .put("path", it.localPath).put("status", it.status)
                .put("series_id", it.seriesId ?: "").put("series_name", it.seriesName ?: "")
            if (it.season != null) o.put("season", it.season)
            arr.put(o)
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Inicia la descarga. Devuelve true si se encolo, false si no hay carpeta externa.
     * containerExtension es la extension del archivo (mp4/mkv/...).
     */
    @Synchronized
    fun start(
        context: Context,
        username: String,
        type: String,
        itemId: String,
        title: String,
        posterUrl: String?,
        streamUrl: String,
        containerExtension: String,
        seriesId: String? = null,
        seriesName: String? = null,
        season: Int? = null
    ): Boolean {
        // Carpeta de peliculas propia de la app.
        val moviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return false
        // The username's hash keeps each user's copy of the same item in a file of its own.
        val filename = "${username.hashCode()}_${type}_${itemId}.$containerExtension"
        val file = File(moviesDir, filename)
        val localPath = file.absolutePath

        // Marca entrada como "downloading" ANTES de arrancar el servicio, para que el progreso se reporte bien
        val existing = readAll(context).filterNot {
            it.username == username && it.type == type && it.itemId == itemId
        }
        writeAll(
            context,
            existing + Entry(username, type, itemId, title, posterUrl, localPath, "downloading",
                seriesId, seriesName, season)
        )

        activeKeys.add(key(type, itemId))
        // A cancel mark left from an earlier attempt would make finishDownload discard this new
        // download.
        cancelledKeys.remove(key(type, itemId))

        val intent = Intent(context, DownloadWorkerService::class.java)
            .putExtra(DownloadWorkerService.EXTRA_URL, streamUrl)
            .putExtra(DownloadWorkerService.EXTRA_PATH, localPath)
            .putExtra(DownloadWorkerService.EXTRA_USER, username)
            .putExtra(DownloadWorkerService.EXTRA_TYPE, type)
            .putExtra(DownloadWorkerService.EXTRA_ITEM_ID, itemId)
            .putExtra(DownloadWorkerService.EXTRA_TITLE, title)

        // From Android O on, the service has to call startForeground shortly after starting or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
        return true
    }

    /**
     * Quita las entradas atascadas en "downloading" que no tienen un worker vivo
     * en este proceso (segun [activeKeys]). El archivo no se borra.
     */
    @Synchronized
    fun refresh(context: Context) {
        val all = readAll(context)
        // activeKeys only lives in memory. After the process restarts, every "downloading" entry
        // counts as orphaned and is dropped.
        val huerfanas = all.filter { it.status == "downloading" && key(it) !in activeKeys }
        if (huerfanas.isEmpty()) return
        // The subtraction compares whole entries by data class equality.
        writeAll(context, all - huerfanas.toSet())
    }

    /** Descargas LISTAS (el archivo existe) de este usuario. */
    fun list(context: Context, username: String): List<Entry> =
        readAll(context)
            .filter { it.username == username && it.status == "done" }
            .filter { File(it.localPath).exists() }

    /** Descargas EN CURSO de este usuario. */
    fun downloading(context: Context, username: String): List<Entry> =
        readAll(context).filter { it.username == username && it.status == "downloading" }

    fun find(context: Context, username: String, type: String, itemId: String): Entry? =
        readAll(context).firstOrNull {
            it.username == username && it.type == type && it.itemId == itemId
        }

    private val progress = ConcurrentHashMap<String, Pair<Long, Long>>() // key -> (downloaded, total)
    /**
     * These sets are synchronized because the worker callbacks and the UI reach them from
     * different threads.
     */
    private val activeKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    private val cancelledKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /** Conexiones en vuelo por clave, para poder cortarlas al borrar una descarga. */
    internal val activeConnections = ConcurrentHashMap<String, HttpURLConnection>()

    /** 0-100 de una descarga en vuelo; 0 si no hay progreso conocido. */
    fun progressPercent(context: Context, entry: Entry): Int {
        val (downloaded, total) = progress[key(entry)] ?: return 0
        // An unknown or zero total gives 0, which also avoids dividing by zero.
        if (total <= 0) return 0
        // The multiplication happens in Long before dividing. For example, 52428800 of 209715200
        // bytes gives 25.
        return (downloaded * 100 / total).toInt().coerceIn(0, 100)
    }

    /** URI local del item si la descarga termino y el archivo existe. */
    fun localUriFor(context: Context, username: String, type: String, itemId: String): Uri? {
        val e = find(context, username, type, itemId) ?: return null
        if (e.status != "done") return null
        val f = File(e.localPath)
        return if (f.exists()) Uri.fromFile(f) else null
    }

    @Synchronized
    fun remove(context: Context, entry: Entry) {
        // Marca cancelación y rompe la conexión en vuelo.
        cancelledKeys.add(key(entry))
        activeConnections[key(entry)]?.disconnect()

        File(entry.localPath).delete()
        writeAll(
            context,
            readAll(context).filterNot {
                it.username == entry.username && it.type == entry.type && it.itemId == entry.itemId
            }
        )
    }

    // ------------- Callbacks del worker. -------------

    internal fun reportProgress(type: String, itemId: String, downloaded: Long, total: Long) {
        progress[key(type, itemId)] = downloaded to total
    }

    @Synchronized
    internal fun finishDownload(context: Context, username: String, type: String, itemId: String, success: Boolean) {
        activeKeys.remove(key(type, itemId))
        activeConnections.remove(key(type, itemId))
        progress.remove(key(type, itemId))
        // remove returns true only if the key was marked. A cancelled download is discarded even
        // when the worker reports success.
        val wasCancelled = cancelledKeys.remove(key(type, itemId))
        if (!success || wasCancelled) {
            // Borra el archivo a medias.
            val e = find(context, username, type, itemId)
            if (e != null) File(e.localPath).delete()
            writeAll(
                context,
                readAll(context).filterNot {
                    it.username == username && it.type == type && it.itemId == itemId
                }
            )
        } else {
            // Marca como done
            val all = readAll(context).toMutableList()
            val idx = all.indexOfFirst { it.username == username && it.type == type && it.itemId == itemId }
            // If the entry was removed in the meantime, nothing is written, so a deleted download
            // does not come back as "done".
            if (idx >= 0) {
                all[idx] = all[idx].copy(status = "done")
                writeAll(context, all)
            }
        }
    }
}
