package com.melmeno.app

import android.content.Context
import com.melmeno.app.net.PanelApi
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Informa al panel qué se está viendo ("" = nada) y el cierre de sesión.
 * Los reportes salen en orden, fuera del hilo principal; los fallos se ignoran.
 */
object ConnectionReporter {
    private val executor = Executors.newSingleThreadExecutor()
    // The screen that sent the last report, held weakly so a closed screen is not kept.
    private var lastScreen: WeakReference<Context>? = null

    /** A screen's "" clears only its own report: once another screen has reported, it is not sent. */
    fun setWatching(context: Context, title: String) {
        if (title.isEmpty() && lastScreen?.get() !== context) return
        lastScreen = WeakReference(context)
        report(context, "update", title)
    }

    fun stop(context: Context) = report(context, "stop", "")

    private fun report(context: Context, op: String, watching: String) {
        // Read now, so a logout right after stop() still reports the account that was active.
        val deviceId = DeviceInfo.deviceId(context)
        val server = CredentialStore.getServer(context)
        val username = CredentialStore.get(context)?.first
        val expiresAt = ContentStore.accountInfo?.expDate
        executor.execute {
            try {
                PanelApi.reportConnection(op, deviceId, server, username, expiresAt, watching)
            } catch (e: Exception) {
                // best-effort
            }
        }
    }
}
