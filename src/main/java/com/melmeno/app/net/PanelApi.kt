/*
 * Wraps blocking HTTP GET calls to a management panel and to Xtream-Codes-style servers, and turns
 * their JSON replies into the data classes declared here. login asks the panel for its server list
 * through getServers, then tries player_api.php on each server in turn. The server URL that
 * accepted the credentials is then passed back into the content calls (categories, streams, VOD
 * and series info) and into the playback URL builders. The demo, manual-code and QR flows get
 * credentials from the panel itself, and requestDemo checks them again against the chosen server.
 * Every request goes through fetchBody, which turns any error into null, so callers see failure as
 * null, an empty list or a result with ok=false.
 */
package com.melmeno.app.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente del panel. Habla con:
 *  - api2.php del panel: login por QR, códigos manuales, pruebas gratis y lista de servidores.
 *  - La API Xtream Codes de cada servidor (player_api.php).
 *
 * Cada llamada es síncrona (bloqueante). Las funciones de login devuelven un [LoginResult]
 * con el [serverUrl] del servidor que validó.
 */
object PanelApi {

    /** Base del panel; la propiedad melmeno.panel la apunta a otro host. */
    private val PANEL_BASE get() = System.getProperty("melmeno.panel", "https://panel.example")
    /**
     * Both this and PANEL_BASE are getters, so the system property is read again on every request,
     * and changing it at runtime redirects later calls.
     */
    private val PANEL get() = "$PANEL_BASE/api2.php"

    /**
     * Each constant pairs the player_api action names for listing categories and items;
     * getCategories and getStreams build their query from whichever constant is passed.
     */
    enum class ContentType(
        val categoriesAction: String,
        val streamsAction: String,
        val label: String,
    ) {
        LIVE("get_live_categories", "get_live_streams", "En vivo"),
        VOD("get_vod_categories", "get_vod_streams", "Películas"),
        SERIES("get_series_categories", "get_series", "Series"),
    }

    /**
     * expDate is in seconds, as expiryText multiplies it by 1000; parseAccountInfo leaves any
     * numeric field at 0 when it is missing or not an integer string.
     */
    data class AccountInfo(
        val status: String,
        val expDate: Long,
        val activeConnections: Int,
        val maxConnections: Int,
    )

    /**
     * A failed result carries only a user-facing message; a successful one from login has
     * serverUrl set to the server that accepted the credentials and accountInfo parsed from its
     * user_info.
     */
    data class LoginResult(
        val ok: Boolean,
        val message: String = "",
        val serverUrl: String? = null,
        val accountInfo: AccountInfo? = null,
    )

    /**
     * count stays 0 when the server sends no stream_count.
     */
    data class Category(val id: String, val name: String, val count: Int = 0)

    /**
     * For SERIES items, id holds series_id and posterUrl holds the cover; for other types they
     * hold stream_id and stream_icon. addedAt is 0 when "added" is missing.
     */
    data class ContentItem(
        val id: String,
        val name: String,
        val posterUrl: String?,
        val categoryId: String?,
        val addedAt: Long = 0,
    )

    /**
     * In getSeriesInfo, season falls back to the season key it was listed under, and episodeNum
     * falls back to its 1-based position in that list.
     */
    data class Episode(
        val id: String,
        val season: Int,
        val episodeNum: Int,
        val title: String,
        val duration: String,
        val containerExtension: String,
        val plot: String = "",
        val thumbnailUrl: String? = null,
        val rating: String = "",
    )

    data class Season(val number: Int, val name: String)

    /**
     * episodes is keyed by season number; when the server lists no seasons, seasons is built from
     * those keys.
     */
    data class SeriesInfo(
        val plot: String,
        val genre: String,
        val cast: String,
        val director: String,
        val releaseDate: String,
        val rating: String,
        val backdropUrl: String?,
        val youtubeTrailer: String?,
        val seasons: List<Season>,
        val episodes: Map<Int, List<Episode>>,
        val tmdbId: String? = null,
    )

    /**
     * containerExtension is empty when movie_data is missing or blank; vodStreamUrl puts it after
     * a dot in the file name.
     */
    data class VodInfo(
        val plot: String,
        val genre: String,
        val cast: String,
        val director: String,
        val releaseDate: String,
        val duration: String,
        val rating: String,
        val backdropUrl: String?,
        val youtubeTrailer: String?,
        val containerExtension: String,
        val tmdbId: String? = null,
    )

    /**
     * durationHours is 0 when the panel omits duration_hours.
     */
    data class DemoService(
        val id: Int,
        val name: String,
        val durationHours: Int,
    )

    // ---------- HTTP helpers ----------

    private fun fetchBody(url: String, timeoutMs: Int): String? {
        // Any exception, whether a malformed URL, a timeout or an I/O error, makes the whole call
        // return null.
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
            }
            // A non-2xx reply still has its error body read, so a JSON error object from the
            // server can be parsed by the callers; a null errorStream gives a null body.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { it.bufferedReader().readText() }
            conn.disconnect()
            body
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The body must parse as a JSON object; an array, HTML or empty text gives null, the same as a
     * network failure.
     */
    private fun get(url: String, timeoutMs: Int = 8000): JSONObject? =
        fetchBody(url, timeoutMs)?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    /**
     * Same as get, but the body must be a top-level JSON array.
     */
    private fun getArray(url: String, timeoutMs: Int = 8000): JSONArray? =
        fetchBody(url, timeoutMs)?.let { try { JSONArray(it) } catch (e: Exception) { null } }

    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun parseAccountInfo(info: JSONObject): AccountInfo {
        // exp_date is read as a string and parsed, so "1735689600" and a numeric value both work;
        // anything non-numeric gives 0, which expiryText shows as no expiry. The connection counts
        // work the same way: "2" gives 2, but "2.0" gives 0.
        val expDateRaw = info.optString("exp_date")
        return AccountInfo(
            status = info.optString("status"),
            expDate = expDateRaw.toLongOrNull() ?: 0L,
            activeConnections = info.optString("active_cons").toIntOrNull() ?: 0,
            maxConnections = info.optString("max_connections").toIntOrNull() ?: 0,
        )
    }

    /**
     * Validates credentials by querying player_api.php on each server listed by the
     * panel, in order. Returns the first one that accepts them.
     */
    fun login(username: String, password: String): LoginResult {
        // null means the panel could not be reached or parsed, which is kept apart from a
        // reachable panel with an empty list.
        val servers = getServers() ?: return LoginResult(false, "No se pudo contactar el panel.")
        if (servers.isEmpty()) return LoginResult(false, "El panel no tiene servidores configurados.")

        // Servers are tried in the order the panel lists them; the first with auth 1 wins, and the
        // servers after it are never contacted.
        for (server in servers) {
            // Each attempt can take up to its 6 s connect and read timeouts, so several dead
            // servers add up before the final failure message.
            val json = get("$server/player_api.php?username=${enc(username)}&password=${enc(password)}", timeoutMs = 6000)
                ?: continue
            // An unreachable server, a non-JSON reply or a missing user_info all just move on to
            // the next server.
            val userInfo = json.optJSONObject("user_info") ?: continue
            val auth = userInfo.optInt("auth", 0)
            if (auth == 1) {
                return LoginResult(
                    ok = true,
                    serverUrl = server,
                    accountInfo = parseAccountInfo(userInfo),
                )
            }
        }
        // This message is returned both for wrong credentials and when every server failed to
        // answer.
        return LoginResult(false, "Usuario o contraseña incorrectos.")
    }

    /**
     * Uses the same request as login, but against one known server. It returns null only when
     * there is no reply or no user_info, and it does not check auth, so an account that is not
     * authorised still yields an AccountInfo.
     */
    fun getAccountInfo(serverUrl: String, user: String, pass: String): AccountInfo? {
        val json = get("$serverUrl/player_api.php?username=${enc(user)}&password=${enc(pass)}", timeoutMs = 6000)
            ?: return null
        val userInfo = json.optJSONObject("user_info") ?: return null
        return parseAccountInfo(userInfo)
    }

    // ---------- Contenido Xtream Codes (player_api.php) ----------

    fun getCategories(serverUrl: String, user: String, pass: String, type: ContentType): List<Category> {
        // The action comes from the ContentType, for example get_vod_categories for VOD.
        val url = "$serverUrl/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=${type.categoriesAction}"
        // A failed request returns an empty list, which callers cannot tell apart from a server
        // with no categories.
        val arr = getArray(url, timeoutMs = 15000) ?: return emptyList()
        // Array entries that are not JSON objects are dropped instead of failing the whole list.
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Category(
                id = o.optString("category_id"),
                name = o.optString("category_name"),
                count = o.optInt("stream_count", 0),
            )
        }
    }

    fun getStreams(serverUrl: String, user: String, pass: String, type: ContentType): List<ContentItem> {
        val url = "$serverUrl/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=${type.streamsAction}"
        // This uses a longer timeout than categories; a failure gives an empty list.
        val arr = getArray(url, timeoutMs = 30000) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            ContentItem(
                id = if (type == ContentType.SERIES) o.optString("series_id") else o.optString("stream_id"),
                name = o.optString("name"),
                posterUrl = o.optString(if (type == ContentType.SERIES) "cover" else "stream_icon").ifBlank { null },
                categoryId = o.optString("category_id"),
                addedAt = o.optLong("added", 0),
            )
        }
    }

    /**
     * This uses the default 8 s timeout.
     */
    fun getVodInfo(serverUrl: String, user: String, pass: String, streamId: String): VodInfo? {
        val json = get(
            "$serverUrl/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
                "&action=get_vod_info&vod_id=${enc(streamId)}",
        ) ?: return null
        // info is required; movie_data is optional and only supplies the container extension.
        val info = json.optJSONObject("info") ?: return null
        val movieData = json.optJSONObject("movie_data")

        // Log the keys the panel returned for both objects.
        val infoKeys = info.keys().asSequence().toList()
        // Only the key names are logged, not their values, to debug log tag PanelApi.
        val movieDataKeys = movieData?.keys()?.asSequence()?.toList()
        android.util.Log.d("PanelApi", "get_vod_info info keys: $infoKeys, movie_data keys: $movieDataKeys")

        // Only the first backdrop is kept; a missing or empty array gives null.
        val backdropArr = info.optJSONArray("backdrop_path")
        // plot falls back to description and cast falls back to actors. tmdbId tries tmdb_id, then
        // tmdb, and is null if both are blank.
        return VodInfo(
            plot = info.optString("plot").ifBlank { info.optString("description") },
            genre = info.optString("genre"),
            cast = info.optString("cast").ifBlank { info.optString("actors") },
            director = info.optString("director"),
            releaseDate = info.optString("releasedate"),
            duration = info.optString("duration"),
            rating = info.optString("rating"),
            backdropUrl = if (backdropArr != null && backdropArr.length() > 0) backdropArr.optString(0) else null,
            youtubeTrailer = info.optString("youtube_trailer").takeIf { it.isNotBlank() },
            containerExtension = movieData?.optString("container_extension")?.takeIf { it.isNotBlank() } ?: "",
            tmdbId = info.optString("tmdb_id").ifBlank { info.optString("tmdb") }.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Gives server/movie/user/pass/id.ext; for example, id 123 with extension "mp4" ends in
     * "/123.mp4". The id and extension go into the path unencoded.
     */
    fun vodStreamUrl(serverUrl: String, user: String, pass: String, streamId: String, containerExtension: String) =
        "$serverUrl/movie/${enc(user)}/${enc(pass)}/$streamId.$containerExtension"

    /**
     * Live URLs have no extension, unlike the movie and series builders.
     */
    fun liveStreamUrl(serverUrl: String, user: String, pass: String, streamId: String) =
        "$serverUrl/live/${enc(user)}/${enc(pass)}/$streamId"

    /**
     * Like getVodInfo, this needs the info object and returns null without it.
     */
    fun getSeriesInfo(serverUrl: String, user: String, pass: String, seriesId: String): SeriesInfo? {
        val json = get(
            "$serverUrl/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
                "&action=get_series_info&series_id=${enc(seriesId)}",
        ) ?: return null
        val info = json.optJSONObject("info") ?: return null

        val infoKeys = info.keys().asSequence().toList()
        android.util.Log.d("PanelApi", "get_series_info info keys: $infoKeys")

        // A missing seasons array is treated as empty, which later triggers the fallback built
        // from the episode keys.
        val seasonsArr = json.optJSONArray("seasons") ?: JSONArray()
        val seasons = (0 until seasonsArr.length()).mapNotNull { i ->
            val s = seasonsArr.optJSONObject(i) ?: return@mapNotNull null
            // A season without season_number is numbered 0, and a blank name becomes "Temporada
            // N".
            val num = s.optInt("season_number", 0)
            Season(number = num, name = s.optString("name").ifBlank { "Temporada $num" })
        }

        // episodes is an object keyed by season number string -> array of episodes
        val episodesObj = json.optJSONObject("episodes")
        // Keys are season numbers parsed from the JSON keys of the episodes object.
        val episodes = mutableMapOf<Int, List<Episode>>()
        if (episodesObj != null) {
            val keys = episodesObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A key whose value is not an array is skipped.
                val arr = episodesObj.optJSONArray(key) ?: continue
                val list = (0 until arr.length()).mapNotNull { i ->
                    val e = arr.optJSONObject(i) ?: return@mapNotNull null
                    val epInfo = e.optJSONObject("info")
                    Episode(
                        id = e.optString("id"),
                        season = e.optInt("season", key.toIntOrNull() ?: 0),
                        episodeNum = e.optInt("episode_num", i + 1),
                        title = e.optString("title"),
                        duration = epInfo?.optString("duration") ?: "",
                        containerExtension = e.optString("container_extension"),
                        plot = epInfo?.optString("plot") ?: "",
                        thumbnailUrl = epInfo?.optString("movie_image")?.takeIf { it.isNotBlank() },
                        rating = epInfo?.optString("rating") ?: "",
                    )
                }.sortedBy { it.episodeNum }
                // A key that is not a number is stored under season 0, so all such keys share that
                // one entry.
                episodes[key.toIntOrNull() ?: 0] = list
            }
        }

        val backdropArr = info.optJSONArray("backdrop_path")
        // If seasons came back empty, it is rebuilt from the sorted episode keys; for example,
        // keys "2" and "1" give Season(1, "Temporada 1") and Season(2, "Temporada 2").
        return SeriesInfo(
            plot = info.optString("plot"),
            genre = info.optString("genre"),
            cast = info.optString("cast"),
            director = info.optString("director"),
            releaseDate = info.optString("releaseDate"),
            rating = info.optString("rating"),
            backdropUrl = if (backdropArr != null && backdropArr.length() > 0) backdropArr.optString(0) else null,
            youtubeTrailer = info.optString("youtube_trailer").takeIf { it.isNotBlank() },
            seasons = seasons.ifEmpty { episodes.keys.sorted().map { Season(it, "Temporada $it") } },
            episodes = episodes,
            tmdbId = info.optString("tmdb_id").ifBlank { info.optString("tmdb") }.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Same pattern as vodStreamUrl, but uses an episode id under /series/.
     */
    fun seriesStreamUrl(serverUrl: String, user: String, pass: String, episodeId: String, containerExtension: String) =
        "$serverUrl/series/${enc(user)}/${enc(pass)}/$episodeId.$containerExtension"

    /**
     * Server base URLs are read from the hdPosterUrl field of each object in servidores, and
     * cliente is always "admin". No reply gives null, while a missing array gives an empty list,
     * which login reports as no servers configured. An object without the field yields an empty
     * string, and login's request to that entry then fails and is skipped.
     */
    private fun getServers(): List<String>? {
        val json = get("$PANEL?cliente=${enc("admin")}") ?: return null
        val arr = json.optJSONArray("servidores") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optString("hdPosterUrl")
        }
    }

    /**
     * Servicios disponibles para prueba (action=autodemo_list). Retorna null si
     * el panel no responde, si la respuesta no es success o si falta la lista
     * de servicios.
     */
    fun getDemoServices(): List<DemoService>? {
        // The panel must answer with status success and a services array; otherwise the result is
        // null.
        val json = get("$PANEL?cliente=${enc("admin")}&action=autodemo_list", timeoutMs = 15000) ?: return null
        if (json.optString("status") != "success") return null
        val arr = json.optJSONArray("services") ?: return null
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            DemoService(
                id = o.optInt("id"),
                name = o.optString("name").ifBlank { "Servicio IPTV" },
                durationHours = o.optInt("duration_hours", 0),
            )
        }
    }

    /** Resultado de una solicitud de prueba gratuita. */
    data class DemoResult(
        val ok: Boolean,
        val message: String = "",
        val serverUrl: String? = null,
        val username: String? = null,
        val password: String? = null,
    )

    /**
     * demoId is an Int and goes into the query without encoding; platform is always Android.
     */
    fun requestDemo(deviceId: String, demoId: Int): DemoResult {
        val url = "$PANEL?cliente=${enc("admin")}&action=autodemo" +
            "&device_id=${enc(deviceId)}&demo_id=$demoId&platform=Android"

        val json = get(url, timeoutMs = 20000)
            ?: return DemoResult(false, "El panel no respondió a la solicitud de prueba.")

        /**
         * The panel's own message is passed through when it gives one.
         */
        if (json.optString("status") != "success") {
            val msg = json.optString("message").ifBlank { "No fue posible iniciar la prueba." }
            return DemoResult(false, msg)
        }

        val chosenServer = json.optString("server_url")
        val user = json.optString("username")
        val pass = json.optString("password")
        /**
         * All three fields must be non-blank before the credentials are tried.
         */
        if (chosenServer.isBlank() || user.isBlank() || pass.isBlank()) {
            return DemoResult(false, "La configuración de la prueba está incompleta en el panel.")
        }
        // Confirm the credentials work before returning them, with a few short retries.
        val playerUrl = "$chosenServer/player_api.php?username=${enc(user)}&password=${enc(pass)}"
        var auth = 0
        /**
         * Up to three checks, with a 1.5 s pause between them and none after the last, block the
         * calling thread; each check can also wait up to its 15 s timeouts.
         */
        for (attempt in 1..3) {
            auth = get(playerUrl, timeoutMs = 15000)?.optJSONObject("user_info")?.optInt("auth", 0) ?: 0
            if (auth == 1) break
            if (attempt < 3) Thread.sleep(1500)
        }
        /**
         * Even after the panel reports success, the demo fails if the server never answers with
         * auth 1.
         */
        if (auth != 1) {
            return DemoResult(false, "El usuario o contraseña de la prueba no son válidos.")
        }
        return DemoResult(ok = true, serverUrl = chosenServer, username = user, password = pass)
    }

    // ---------- Código manual ----------

    data class CodeResult(
        val ok: Boolean,
        val message: String = "",
        val username: String? = null,
        val password: String? = null,
    )

    /**
     * Redeems a manual code. On success it gives us the username+password to
     * log in with directly.
     */
    fun redeemCode(code: String): CodeResult {
        /**
         * A missing reply becomes a failure; otherwise the panel's status decides the result.
         */
        val json = get(
            "$PANEL?cliente=${enc("admin")}&action=redeem_code&code=${enc(code)}",
            timeoutMs = 10000,
        ) ?: return CodeResult(false, "No se pudo contactar el panel.")

        if (json.optString("status") != "success") {
            val msg = json.optString("message").ifBlank { "Código inválido." }
            return CodeResult(false, msg)
        }
        /**
         * Username and password are returned as given; missing fields come back as empty strings.
         */
        return CodeResult(
            ok = true,
            username = json.optString("username"),
            password = json.optString("password"),
        )
    }

    // ---------- Login por código QR ----------

    data class QrSession(val code: String, val qrUrl: String, val expiresInSeconds: Int)

    /**
     * Pending also covers a failed request and any status string that is not recognised.
     */
    sealed class QrStatus {
        object Pending : QrStatus()
        data class Success(val username: String, val password: String) : QrStatus()
        object Expired : QrStatus()
        object Invalid : QrStatus()
    }

    /** Opens a QR login session. Returns null if the panel can't be reached or doesn't answer success. */
    fun qrCreate(): QrSession? {
        // cliente is always "admin"; a missing reply or a status other than success gives null.
        val json = get("$PANEL?action=qr_create&cliente=${enc("admin")}") ?: return null
        if (json.optString("status") != "success") return null
        // getString throws a JSONException if code or qr_url is missing, and that exception is not
        // caught here; expires_in defaults to 300.
        return QrSession(
            code = json.getString("code"),
            qrUrl = json.getString("qr_url"),
            expiresInSeconds = json.optInt("expires_in", 300),
        )
    }

    /** Polls the status of a QR session. */
    fun qrStatus(code: String): QrStatus {
        // A dropped request looks the same as a session still waiting, so only an expired or
        // invalid reply ends the session on its own.
        val json = get("$PANEL?action=qr_status&cliente=${enc("admin")}&code=${enc(code)}")
            ?: return QrStatus.Pending // no response: treat as pending
        // A success reply without username or password makes getString throw.
        return when (json.optString("status")) {
            "success" -> QrStatus.Success(
                username = json.getString("username"),
                password = json.getString("password"),
            )
            "expired" -> QrStatus.Expired
            "invalid" -> QrStatus.Invalid
            else -> QrStatus.Pending
        }
    }

    // ---------- Reporte de conexión al panel ----------

    /**
     * Tells the panel what the app is doing. Returns false if [deviceId] is blank,
     * the panel doesn't respond or its status isn't success.
     */
    fun reportConnection(
        op: String,
        deviceId: String,
        serverUrl: String?,
        username: String?,
        expiresAt: Long?,    // null or <= 0: exp is not sent
        watching: String,
    ): Boolean {
        // A blank device id returns before any network call.
        if (deviceId.isBlank()) return false

        val url = buildString {
            // This endpoint sits beside api2.php under PANEL_BASE, and every value is
            // form-encoded.
            append("$PANEL_BASE/roku_connection.php?op=").append(enc(op))
            append("&cliente=").append(enc("admin"))
            append("&device_id=").append(enc(deviceId))
            append("&m=android")
            // A null serverUrl or username is sent as an empty parameter instead of being left
            // out.
            append("&url=").append(enc(serverUrl ?: ""))
            append("&username=").append(enc(username ?: ""))
            append("&watching=").append(enc(watching))
            // exp and exp_kind are added only for a positive expiresAt, so null, 0 or a negative
            // value sends neither.
            if ((expiresAt ?: 0L) > 0L) append("&exp=").append(expiresAt).append("&exp_kind=iptv")
        }

        val json = get(url, timeoutMs = 6000)
        // No reply, a non-JSON reply or any status other than success gives false.
        return json?.optString("status") == "success"
    }
}

/**
 * Turns an expiry time in seconds into display text.
 */
fun PanelApi.AccountInfo.expiryText(): String {
    // Zero, negative values and anything above this bound all count as unlimited.
    if (expDate <= 0 || expDate > 4102444800L) return "Sin vencimiento" // magic timestamps -> ilimitado
    // Seconds are multiplied by 1000 to get milliseconds. The text uses day/month/year in the
    // default locale and the formatter's default time zone, so the shown day can differ by zone.
    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()); return "Vence ${fmt.format(Date(expDate * 1000))}"
}
