/*
 * Runs QR-code pairing. A session is requested from PanelApi off the main thread, its URL is drawn
 * as a QR bitmap, and the session code is then polled until it succeeds, is rejected or runs past
 * its lifetime. On success the approved username and password are used to log in, they are stored
 * with CredentialStore together with any returned server URL, and LoadingActivity replaces this
 * screen. Every failure shows the retry button, which starts a new session from scratch. All of
 * this runs in lifecycleScope, so it is cancelled when the activity is destroyed.
 */
package com.melmeno.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melmeno.app.databinding.ActivityQrPairingBinding
import com.melmeno.app.net.PanelApi
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrPairingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQrPairingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The button stays hidden while a session runs, so retry can only start a new session
        // after the previous one has ended.
        binding.btnRetry.setOnClickListener { startSession() }
        startSession()
    }

    private fun startSession() {
        binding.btnRetry.visibility = View.GONE
        binding.status.text = "Generando código..."
        binding.qrImage.setImageBitmap(null)

        lifecycleScope.launch {
            val session = withContext(Dispatchers.IO) { PanelApi.qrCreate() }
            if (session == null) {
                binding.status.text = "No se pudo generar el código QR. Revisa la conexión."
                binding.btnRetry.visibility = View.VISIBLE
                return@launch
            }

            binding.qrImage.setImageBitmap(makeQrBitmap(session.qrUrl))
            binding.status.text = "Escanea con tu celular e ingresa tu usuario y contraseña"

            pollUntilDone(session.code, session.expiresInSeconds)
        }
    }

    private suspend fun pollUntilDone(code: String, expiresInSeconds: Int) {
        // The 1000L keeps the product a Long. For example, 120 seconds gives a deadline of now +
        // 120000 ms.
        val deadline = System.currentTimeMillis() + expiresInSeconds * 1000L
        // The delay comes first, so the first check happens three seconds after the code is shown.
        // About 40 checks fit into 120 seconds.
        while (coroutineContext.isActive && System.currentTimeMillis() < deadline) {
            delay(3000)
            when (val status = withContext(Dispatchers.IO) { PanelApi.qrStatus(code) }) {
                PanelApi.QrStatus.Pending -> { /* keep polling */ }
                is PanelApi.QrStatus.Success -> {
                    // Log in with the approved credentials to get the stream
                    // server, then store everything.
                    val result = withContext(Dispatchers.IO) { PanelApi.login(status.username, status.password) }
                    CredentialStore.save(this@QrPairingActivity, status.username, status.password)
                    // The credentials are saved either way, but the server is stored only when
                    // login returns a URL.
                    result.serverUrl?.let { CredentialStore.saveServer(this@QrPairingActivity, it) }

                    startActivity(Intent(this@QrPairingActivity, LoadingActivity::class.java))
                    // Finishing keeps Back from returning to a session that has already been used.
                    finish()
                    return
                }
                is PanelApi.QrStatus.Expired, is PanelApi.QrStatus.Invalid -> {
                    binding.status.text = "El código expiró."
                    binding.btnRetry.visibility = View.VISIBLE
                    return
                }
            }
        }
        // This is false when the scope was cancelled, so the views are only touched after a real
        // deadline exit.
        if (coroutineContext.isActive) {
            binding.status.text = "El código expiró."
            binding.btnRetry.visibility = View.VISIBLE
        }
    }

    /** Generates a black-on-white QR bitmap from the given text. */
    private fun makeQrBitmap(text: String, size: Int = 600): Bitmap {
        // matrix[x, y] is true for a dark module. RGB_565 is enough for pure black and white, and
        // the default of 600 means 360000 setPixel calls.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) {
            for (y in 0 until size) {
                bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }
}
