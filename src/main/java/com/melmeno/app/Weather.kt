/*
 * Shows the current weather for one fixed coordinate in a TextView as an icon and a whole-degree
 * Celsius reading. load uses a reading less than thirty minutes old directly; otherwise an IO
 * coroutine fetches, caches and then renders on the main thread. Any fetch failure leaves both the
 * view and the cache unchanged.
 */
package com.melmeno.app

import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Weather {
    /**
     * Declared as a getter, so the system property is read again on every fetch rather than once.
     */
    private val URL_SANTIAGO get() = System.getProperty("melmeno.weather", "https://api.open-meteo.com") +
        "/v1/forecast?latitude=-33.45&longitude=-70.66&current_weather=true"
    private var cached: Pair<Int, Int>? = null   // temp,code
    private var cachedAt = 0L
    private val scope = CoroutineScope(Dispatchers.IO)

    fun load(target: TextView) {
        val now = System.currentTimeMillis()
        // The window is 30 × 60,000 = 1,800,000 ms; a fresh hit renders at once and skips the
        // network.
        cached?.let { if (now - cachedAt < 30 * 60_000) { render(target, it); return } }
        scope.launch {
            val data = fetch() ?: return@launch
            cached = data; cachedAt = System.currentTimeMillis()
            withContext(Dispatchers.Main) { render(target, data) }
        }
    }

    private fun fetch(): Pair<Int, Int>? = try {
        val c = URL(URL_SANTIAGO).openConnection() as HttpURLConnection
        c.connectTimeout = 6000; c.readTimeout = 6000
        val body = c.inputStream.bufferedReader().use { it.readText() }
        val cw = JSONObject(body).optJSONObject("current_weather") ?: return null
        // Math.round rounds halves upward, so 18.5 becomes 19 and -2.5 becomes -2.
        Pair(Math.round(cw.optDouble("temperature")).toInt(), cw.optInt("weathercode"))
    } catch (e: Exception) { null }

    private fun render(target: TextView, data: Pair<Int, Int>) {
        val (temp, code) = data
        val icon = when (code) {
            0 -> "☀"; 1, 2 -> "⛅"; 3 -> "☁"
            45, 48 -> "🌫"
            in 51..67 -> "🌧"
            in 71..77 -> "❄"
            in 80..82 -> "🌦"
            in 95..99 -> "⛈"
            else -> "☁"
        }
        target.text = "$icon ${temp}°C"
    }
}
