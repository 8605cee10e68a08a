/*
 * Builds one-line captions for audio and subtitle tracks from a media3 Format by joining the
 * pieces that resolve with " · ". Each caption starts with a name, which falls back from the
 * format label to the uppercased language to a numbered "Pista" label. The codec and channel
 * helpers return null for unset or unrecognised values, so those pieces are left out rather than
 * shown as blanks.
 */
package com.melmeno.app

import androidx.media3.common.Format

object TrackLabels {

    fun audio(format: Format, index: Int): String {
        val parts = mutableListOf<String>()
        parts.add(name(format, index))
        // The codec piece is added only when the MIME type matches one of the known substrings.
        codecName(format.sampleMimeType)?.let { parts.add(it) }
        channelsName(format.channelCount)?.let { parts.add(it) }
        if (format.bitrate != Format.NO_VALUE && format.bitrate > 0) {
            // Integer division truncates, so 192500 bps shows as "192 kbps".
            parts.add("${format.bitrate / 1000} kbps")
        }
        return parts.joinToString(" · ")
    }

    fun subtitle(format: Format, index: Int): String {
        val parts = mutableListOf<String>()
        parts.add(name(format, index))
        subtitleCodecName(format.sampleMimeType)?.let { parts.add(it) }
        return parts.joinToString(" · ")
    }

    /**
     * The index is zero-based, so index 0 becomes "Pista 1".
     */
    private fun name(format: Format, index: Int): String =
        format.label ?: format.language?.uppercase() ?: "Pista ${index + 1}"

    private fun codecName(mimeType: String?): String? = when {
        mimeType == null -> null
        // The checks run top to bottom and the first match wins, so "eac3" must come before "ac3",
        // which it also contains. "mpeg" is checked last.
        mimeType.lowercase().contains("eac3") -> "E-AC3"
        mimeType.lowercase().contains("ac3") -> "AC3"
        mimeType.lowercase().contains("ac4") -> "AC4"
        mimeType.lowercase().contains("aac") ||
            mimeType.lowercase().contains("mp4a") -> "AAC"
        mimeType.lowercase().contains("opus") -> "Opus"
        mimeType.lowercase().contains("vorbis") -> "Vorbis"
        mimeType.lowercase().contains("flac") -> "FLAC"
        mimeType.lowercase().contains("mpeg") -> "MP3"
        else -> null
    }

    private fun channelsName(count: Int): String? {
        // Unset or non-positive channel counts add nothing to the caption.
        if (count == Format.NO_VALUE || count <= 0) return null
        return when (count) {
            1 -> "Mono"
            2 -> "Estéreo"
            6 -> "5.1"
            8 -> "7.1"
            else -> "${count}ch"
        }
    }

    /**
     * The matching is case-insensitive and substring-based, in the same way as the audio codec
     * mapping.
     */
    private fun subtitleCodecName(mimeType: String?): String? = when {
        mimeType == null -> null
        mimeType.lowercase().contains("vtt") -> "WebVTT"
        mimeType.lowercase().contains("subrip") -> "SRT"
        mimeType.lowercase().contains("ttml") ||
            mimeType.lowercase().contains("ttaf") -> "TTML"
        mimeType.lowercase().contains("ssa") ||
            mimeType.lowercase().contains("ass") -> "ASS"
        else -> null
    }
}
