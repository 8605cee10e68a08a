/*
 * Reads and writes the live-TV night-mode flag and the quality string in the private "playback"
 * preferences; the setters use apply(), which saves in the background.
 */
package com.melmeno.app

import android.content.Context

/** Preferencias de reproducción de TV en vivo: modo nocturno y calidad ("auto", "alta", "baja"). */
object PlaybackPrefs {
    private const val PREFS = "playback"
    private const val KEY_NIGHT = "night_mode"
    private const val KEY_QUALITY = "quality"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Night mode is off until it is set.
     */
    fun isNightMode(context: Context): Boolean = prefs(context).getBoolean(KEY_NIGHT, false)

    fun setNightMode(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NIGHT, enabled).apply()
    }

    /**
     * A value that was never set reads as "auto". setQuality stores any string without checking it
     * against the three known values.
     */
    fun getQuality(context: Context): String = prefs(context).getString(KEY_QUALITY, null) ?: "auto"

    fun setQuality(context: Context, quality: String) {
        prefs(context).edit().putString(KEY_QUALITY, quality).apply()
    }
}
