package com.melmeno.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Carga imágenes (posters, logos) en segundo plano con una caché chica en memoria.
 */
object ImageLoader {
    private val cache = LruCache<String, Bitmap>(64)
    private val executor = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Última url pedida por cada vista; solo se toca en el hilo principal. */
    private val requested = WeakHashMap<ImageView, String?>()

    fun load(view: ImageView, url: String?) {
        requested[view] = url
        view.setImageDrawable(null)
        if (url.isNullOrBlank()) return
        cache.get(url)?.let { view.setImageBitmap(it); return }
        executor.execute {
            val bitmap = fetch(url)
            mainHandler.post {
                if (bitmap != null) cache.put(url, bitmap)
                // A recycled view that was rebound to another url keeps its new image.
                if (bitmap != null && requested[view] == url) view.setImageBitmap(bitmap)
            }
        }
    }

    private fun fetch(url: String): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        try {
            if (conn.responseCode in 200..299) conn.inputStream.use { BitmapFactory.decodeStream(it) } else null
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
