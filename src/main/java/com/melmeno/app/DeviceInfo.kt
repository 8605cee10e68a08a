package com.melmeno.app

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Identificador del dispositivo y una MAC derivada de él.
 */
object DeviceInfo {

    /** ANDROID_ID del dispositivo, o cadena vacía si no está disponible. */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Deriva una MAC con formato válido (12 hex en pares, con dos puntos) a
     * partir del ANDROID_ID. El primer byte tiene el bit de multicast apagado
     * y el bit de "locally administered" encendido.
     */
    fun mac(context: Context): String = macFromId(deviceId(context))

    /** Igual que [mac] pero desde un ANDROID_ID ya leído. */
    fun macFromId(id: String): String {
        // An empty ID yields an empty string instead of a hash of no input.
        if (id.isEmpty()) return ""
        val h1 = fnv1a(id, 0x811C9DC5L)
        // A second hash with a suffix and a different basis supplies the last three bytes. The
        // first three come from the upper bytes of h1.
        val h2 = fnv1a(id + "#mac", 0x01000193L)
        val bytes = intArrayOf(
            (h1 ushr 24 and 0xFFL).toInt(),
            (h1 ushr 16 and 0xFFL).toInt(),
            (h1 ushr 8 and 0xFFL).toInt(),
            (h2 ushr 16 and 0xFFL).toInt(),
            (h2 ushr 8 and 0xFFL).toInt(),
            (h2 and 0xFFL).toInt(),
        )
        // Example: a first byte of 0x13 becomes 0x12 and 0x00 becomes 0x02. Bit 0 is cleared and
        // bit 1 is set.
        bytes[0] = (bytes[0] or 0x02) and 0xFE  // unicast + locally administered
        return bytes.joinToString(":") { "%02X".format(it) }
    }

    /** FNV-1a de 32 bits con base inicial configurable. */
    private fun fnv1a(text: String, seedBasis: Long): Long {
        // The masked 32-bit value times a 25-bit prime stays below 2^63, so the Long multiply
        // never overflows before masking.
        var hash = seedBasis and 0xFFFFFFFFL
        for (b in text.toByteArray(Charsets.UTF_8)) {
            // Masking maps negative Kotlin bytes from non-ASCII UTF-8 to 0..255.
            hash = hash xor (b.toLong() and 0xFF)
            hash = (hash * 0x01000193L) and 0xFFFFFFFFL
        }
        return hash
    }
}
