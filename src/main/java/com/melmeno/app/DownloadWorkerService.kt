/*
 * Foreground service that downloads one URL to a file for each start intent, each download on its
 * own thread, and reports progress and outcome to Downloads. A start missing any of the five
 * extras is dropped, and the service stops only if nothing is running. A valid start promotes the
 * service to the foreground and increments a counter. Each thread decrements the counter when it
 * finishes, and the thread that brings it to zero removes the notification and stops the service.
 * While a transfer runs, its connection is registered in Downloads.activeConnections under
 * "type:itemId".
 */
package com.melmeno.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class DownloadWorkerService : Service() {
    companion object {
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_URL = "url"
        const val EXTRA_PATH = "path"
        const val EXTRA_USER = "user"
        const val EXTRA_TYPE = "type"
        const val EXTRA_TITLE = "title"
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1901
    }

    /**
     * Number of downloads in flight across threads; the service stops only when this reaches zero.
     */
    private val active = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()
        // Channels exist only on API 26+; IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Descargas", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL) ?: run {
            // If downloads are already running, a malformed intent is ignored without stopping the
            // service.
            if (active.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        val path = intent.getStringExtra(EXTRA_PATH) ?: run {
            if (active.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        val user = intent.getStringExtra(EXTRA_USER) ?: run {
            if (active.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        val type = intent.getStringExtra(EXTRA_TYPE) ?: run {
            if (active.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: run {
            if (active.get() == 0) stopSelf()
            return START_NOT_STICKY
        }

        // Every start reuses NOTIFICATION_ID, so concurrent downloads share a single notification.
        startForegroundNotification()
        active.incrementAndGet()

        Thread {
            val success = download(url, path, type, itemId)
            // Runs on the worker thread for both success and failure.
            Downloads.finishDownload(applicationContext, user, type, itemId, success)
            if (active.decrementAndGet() <= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } else {
                    @Suppress("DEPRECATION") stopForeground(true)
                }
                // stopSelf() without a startId stops the service no matter how many starts were
                // delivered; the counter check above is what guards it.
                stopSelf()
            }
        }.start()

        // If the system kills the process, the service is not restarted and interrupted downloads
        // are not resumed.
        return START_NOT_STICKY
    }

    private fun startForegroundNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Descargando…")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service type must be given; data sync is used here.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun download(url: String, path: String, type: String, itemId: String): Boolean {
        val file = File(path)
        var connection: HttpURLConnection? = null
        return try {
            val connRef = URL(url).openConnection() as HttpURLConnection
            connection = connRef
            connRef.connectTimeout = 15_000
            connRef.readTimeout = 30_000
            connRef.requestMethod = "GET"
            // Registered under the same "type:itemId" key that identifies the item in Downloads.
            Downloads.activeConnections["$type:$itemId"] = connRef
            // This is -1 when the server sends no length, and it is passed to reportProgress as
            // is.
            val total = connRef.contentLengthLong
            file.parentFile?.mkdirs()
            var current = 0L
            connRef.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        current += read
                        // Progress is reported after every read of at most 8192 bytes. A
                        // 20000-byte file reports 8192, 16384, then 20000.
                        Downloads.reportProgress(type, itemId, current, total)
                    }
                }
            }
            connRef.disconnect()
            true
        } catch (e: Exception) {
            // On failure the partial file is deleted, so a failed download leaves no file at path.
            file.delete()
            connection?.disconnect()
            false
        } catch (t: Throwable) {
            connection?.disconnect()
            // Non-Exception throwables are rethrown after disconnecting, without deleting the
            // file.
            throw t
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
