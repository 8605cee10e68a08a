package com.melmeno.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Cliente de la API de subtítulos SubDL: búsqueda de subtítulos en español y descarga
 * del ZIP con el SRT. Cada llamada es síncrona (bloqueante).
 *
 * Direcciones y clave salen de propiedades del sistema: melmeno.subdl.api,
 * melmeno.subdl.download y melmeno.subdl.key.
 */
object SubDLApi {

    private val API get() = System.getProperty("melmeno.subdl.api", "https://api.subdl.com")
    private val DOWNLOAD get() = System.getProperty("melmeno.subdl.download", "https://dl.subdl.com")
    private val API_KEY get() = System.getProperty("melmeno.subdl.key", "")

    data class Result(val label: String, val url: String)

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
        }

    /**
     * Busca por título e ids; con [seriesTmdbId], temporada o episodio busca una serie.
     * Lista vacía si no hay resultados o la API no responde.
     */
    fun search(
        filmName: String,
        imdbId: String? = null,
        tmdbId: String? = null,
        seriesTmdbId: String? = null,
        season: Int? = null,
        episode: Int? = null,
    ): List<Result> {
        val isSeries = seriesTmdbId != null || season != null || episode != null
        val url = buildString {
            append(API).append("/api/v1/subtitles?api_key=").append(enc(API_KEY))
            append("&film_name=").append(enc(filmName))
            append("&languages=ES&type=").append(if (isSeries) "tv" else "movie")
            imdbId?.let { append("&imdb_id=").append(enc(it)) }
            (seriesTmdbId ?: tmdbId)?.let { append("&tmdb_id=").append(enc(it)) }
            season?.let { append("&season_number=").append(it) }
            episode?.let { append("&episode_number=").append(it) }
        }
        return try {
            val conn = open(url)
            val body = try {
                if (conn.responseCode !in 200..299) return emptyList()
                conn.inputStream.use { it.bufferedReader().readText() }
            } finally {
                conn.disconnect()
            }
            val arr = JSONObject(body).optJSONArray("subtitles") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val path = o.optString("url").ifBlank { return@mapNotNull null }
                val label = o.optString("release_name").ifBlank { o.optString("name") }.ifBlank { "Subtítulo ${i + 1}" }
                val author = o.optString("author")
                Result(if (author.isBlank()) label else "$label ($author)", path)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Descarga el ZIP del subtítulo y devuelve el texto SRT: el del episodio pedido (S01E02,
     * 1x02…) o, si no hay ninguno así, el primer .srt. Null ante cualquier fallo.
     */
    fun download(url: String, season: Int?, episode: Int?): String? = try {
        val conn = open(if (url.startsWith("http")) url else DOWNLOAD + url)
        try {
            if (conn.responseCode !in 200..299) {
                null
            } else {
                val srts = mutableListOf<Pair<String, String>>()
                ZipInputStream(conn.inputStream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory && entry.name.endsWith(".srt", ignoreCase = true)) {
                            srts += entry.name to zip.readBytes().toString(Charsets.UTF_8)
                        }
                        entry = zip.nextEntry
                    }
                }
                val wanted = if (season != null && episode != null) {
                    val pattern = Regex("(s0*${season}[ ._-]*e0*${episode}|\\b0*${season}x0*${episode})(?!\\d)", RegexOption.IGNORE_CASE)
                    srts.firstOrNull { pattern.containsMatchIn(it.first.substringAfterLast('/')) }
                } else null
                (wanted ?: srts.firstOrNull())?.second
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
