/*
 * Shows the detail screen for one VOD movie and starts playback or a download of it. onCreate
 * reads the id, name and poster from the launching intent and the server and login from
 * CredentialStore, then fetches the movie info on the IO dispatcher and fills in the metadata
 * views. Playing and downloading both need the container extension from that info, so they do
 * nothing until the fetch succeeds. A main-looper Handler re-polls the download state every 1.5 s;
 * it is started by the fetch or by onResume and cancelled in onPause. onResume also switches the
 * play button between resume and fresh start based on WatchHistory.
 */
package com.melmeno.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.melmeno.app.databinding.ActivityMovieDetailBinding
import com.melmeno.app.net.PanelApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ficha de película (VOD) al estilo streaming: cartel grande, título, géneros, calificación,
 * sinopsis, director/reparto, y acciones Reproducir / Restart.
 */
class MovieDetailActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityMovieDetailBinding
    private var streamId: String? = null
    private var name: String = ""
    private var posterUrl: String? = null
    private var tmdbId: String? = null
    /**
     * Filled from CredentialStore in onCreate and empty before that; onResume treats an empty user
     * as a sign that onCreate returned early.
     */
    var server = ""
    var user = ""
    var pass = ""
    /**
     * Stays blank until getVodInfo succeeds, and while blank it blocks play, downloads and the
     * start of polling.
     */
    private var containerExtension: String = ""

    // Sondea el progreso de la descarga en curso para refrescar la barra y el botón.
    private val downloadHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each refresh, so the chain runs until removeCallbacks cancels it;
     * posting it twice would start two chains running at the same time.
     */
    private val downloadPoll = object : Runnable {
        override fun run() {
            updateDownloadButton()
            downloadHandler.postDelayed(this, 1500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityMovieDetailBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        streamId = intent.getStringExtra(EXTRA_ID)
        name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        posterUrl = intent.getStringExtra(EXTRA_POSTER)

        viewBinding.title.text = name
        ImageLoader.load(viewBinding.poster, posterUrl)
        viewBinding.topbar.btnBack.setOnClickListener { finish() }
        viewBinding.topbar.btnHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        // The values are copied into locals so the null check smart-casts them, and the coroutine
        // below captures the non-null id.
        val id = streamId
        val creds = CredentialStore.get(this)
        val server = CredentialStore.getServer(this)
        // finish() does not end onCreate, so the return is needed to skip binding actions and
        // loading without an id, credentials or server.
        if (id == null || creds == null || server == null) {
            finish()
            return
        }
        this.server = server
        user = creds.first
        pass = creds.second

        viewBinding.btnPlay.setOnClickListener { play(resume = true) }
        viewBinding.btnRestart.setOnClickListener { play(resume = false) }
        viewBinding.btnDownload.setOnClickListener { toggleDownload() }

        lifecycleScope.launch {
            // The network call runs off the main thread, and the rest of the block resumes on the
            // main thread to touch the views.
            val info = withContext(Dispatchers.IO) { PanelApi.getVodInfo(this@MovieDetailActivity.server, user, pass, id) }
            // The spinner is hidden whether or not the fetch succeeded; on failure only the toast
            // follows and the actions stay inert.
            viewBinding.loading.visibility = View.GONE
            if (info == null) {
                Toast.makeText(this@MovieDetailActivity, "No se pudo cargar la información.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // From here on play() and toggleDownload() can build stream URLs.
            containerExtension = info.containerExtension
            tmdbId = info.tmdbId

            // Auto-reproducir directo si se pidió con autoplay.
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) play(resume = true)

            // The date is cut to its year and blank parts are dropped, so "2019-05-03", "", "2h
            // 10m" shows as "2019 • 2h 10m".
            viewBinding.meta.text = listOf(info.releaseDate.take(4), info.genre, info.duration)
                .filter { it.isNotBlank() }.joinToString(" • ")
            // A rating that does not parse as a number becomes null, which leaves the rating text
            // empty.
            viewBinding.rating.text = starText(info.rating.toDoubleOrNull())
            viewBinding.plot.text = info.plot.ifBlank { "Sin descripción disponible." }
            // Each line appears only when its value is non-blank; if both are blank the view is
            // empty.
            viewBinding.cast.text = listOfNotNull(
                info.director.takeIf { it.isNotBlank() }?.let { "Director: $it" },
                info.cast.takeIf { it.isNotBlank() }?.let { "Reparto: $it" },
            ).joinToString("\n")

            // Botón opcional: abrir el tráiler en la app de YouTube / navegador.
            info.youtubeTrailer?.let { youtubeTrailer ->
                viewBinding.btnTrailer.visibility = View.VISIBLE
                viewBinding.btnTrailer.setOnClickListener {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=$youtubeTrailer"),
                        )
                    )
                }
            }

            // The button is revealed only here, after the extension is known, so a download can
            // always build its URL.
            viewBinding.btnDownload.visibility = View.VISIBLE
            // onResume ran before the extension was known, so the poll starts here while resumed.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) downloadPoll.run()
            else updateDownloadButton()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after every return to this screen, for example after the player, so the label shows
        // any position saved meanwhile.
        val id = streamId ?: return
        if (user.isEmpty()) return
        val hasResume = WatchHistory.find(this, user, "vod", id) != null
        viewBinding.btnPlay.text = if (hasResume) "▶  Continuar" else "▶  Reproducir"
        viewBinding.btnRestart.visibility = if (hasResume) View.VISIBLE else View.GONE
        // Before the info loads the extension is blank and the fetch coroutine starts the poll
        // itself.
        if (containerExtension.isNotBlank()) downloadPoll.run()
    }

    override fun onPause() {
        super.onPause()
        // Stops the self-reposting poll while the screen is not visible.
        downloadHandler.removeCallbacks(downloadPoll)
    }

    private fun play(resume: Boolean) {
        val id = streamId ?: return
        if (containerExtension.isBlank()) return
        // Si ya está descargada, reproduce el archivo local; si no, el stream remoto.
        val localUri = Downloads.localUriFor(this, user, "vod", id)
        val url = localUri?.toString()
            ?: PanelApi.vodStreamUrl(server, user, pass, id, containerExtension)
        // A restart, or no history entry, starts at 0 ms.
        val resumeMs = if (resume) WatchHistory.find(this, user, "vod", id)?.positionMs ?: 0L else 0L
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_TYPE, "vod")
                .putExtra(PlayerActivity.EXTRA_ITEM_ID, id)
                .putExtra(PlayerActivity.EXTRA_TITLE, name)
                .putExtra(PlayerActivity.EXTRA_POSTER, posterUrl)
                .putExtra(PlayerActivity.EXTRA_RESUME_MS, resumeMs)
                .putExtra(PlayerActivity.EXTRA_TMDB_ID, tmdbId)
        )
    }

    private fun toggleDownload() {
        val id = streamId ?: return
        // A missing entry or any status other than done or downloading falls through to starting a
        // new download.
        val existing = Downloads.find(this, user, "vod", id)
        when (existing?.status) {
            "done" -> AlertDialog.Builder(this)
                .setTitle("Eliminar descarga")
                .setMessage("¿Eliminar la copia descargada de \"$name\"?")
                .setPositiveButton("Eliminar") { _, _ ->
                    Downloads.remove(this, existing); updateDownloadButton()
                }
                .setNegativeButton("Cancelar", null)
                .show()
            "downloading" ->
                Toast.makeText(this, "Ya se está descargando.", Toast.LENGTH_SHORT).show()
            else -> {
                if (containerExtension.isBlank()) return
                val url = PanelApi.vodStreamUrl(server, user, pass, id, containerExtension)
                val ok = Downloads.start(this, user, "vod", id, name, posterUrl, url, containerExtension)
                Toast.makeText(
                    this,
                    if (ok) "Descargando…" else "No se pudo iniciar la descarga.",
                    Toast.LENGTH_SHORT,
                ).show()
                // The pending poll is removed first so the post below never adds a second chain.
                downloadHandler.removeCallbacks(downloadPoll)
                if (ok) downloadHandler.post(downloadPoll) else updateDownloadButton()
            }
        }
    }

    private fun updateDownloadButton() {
        val id = streamId ?: return
        // Refreshes the stored download state before reading it, so the status and percent are
        // current.
        Downloads.refresh(this)
        val d = Downloads.find(this, user, "vod", id)
        when (d?.status) {
            "done" -> {
                viewBinding.btnDownload.text = "🗑  Eliminar descarga"
                viewBinding.downloadProgress.visibility = View.GONE
            }
            "downloading" -> {
                // The same percentage drives both the button label and the progress bar.
                val p = Downloads.progressPercent(this, d)
                viewBinding.btnDownload.text = "⬇  Descargando… $p%"
                viewBinding.downloadProgress.visibility = View.VISIBLE
                viewBinding.downloadProgress.progress = p
            }
            else -> {
                viewBinding.btnDownload.text = "⬇  Descargar"
                viewBinding.downloadProgress.visibility = View.GONE
                downloadHandler.removeCallbacks(downloadPoll)
            }
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_POSTER = "poster"
        private const val EXTRA_AUTOPLAY = "autoplay"

        /**
         * Convierte una calificación en escala 0-10 en 5 estrellas ★★★★☆ + "  8.9".
         * Devuelve "" si no hay calificación.
         */
        fun starText(rating10: Double?): String {
            if (rating10 == null) return ""
            // Halves the 0-10 score and rounds it: 8.9 gives 4.45, which shows 4 stars, and 9.0
            // gives 4.5, which rounds up to 5. Scores outside the range are clamped to 0..5 stars.
            // The number is formatted with the default locale, so the decimal separator can be a
            // comma.
            val stars = Math.round(rating10 / 2.0).toInt().coerceIn(0, 5)
            return "★".repeat(stars) + "☆".repeat(5 - stars) + "  " + String.format("%.1f", rating10)
        }

        /**
         * Opens the detail screen without autoplay; the id is the only extra whose absence makes
         * onCreate close the screen.
         */
        fun start(context: Context, item: PanelApi.ContentItem) {
            context.startActivity(
                Intent(context, MovieDetailActivity::class.java)
                    .putExtra(EXTRA_ID, item.id)
                    .putExtra(EXTRA_NAME, item.name)
                    .putExtra(EXTRA_POSTER, item.posterUrl)
            )
        }

        /** Abre la ficha y reproduce de inmediato. */
        fun startAutoplay(context: Context, item: PanelApi.ContentItem) {
            // Same extras as start plus the autoplay flag, which is read only after the info loads
            // successfully.
            context.startActivity(
                Intent(context, MovieDetailActivity::class.java)
                    .putExtra(EXTRA_ID, item.id)
                    .putExtra(EXTRA_NAME, item.name)
                    .putExtra(EXTRA_POSTER, item.posterUrl)
                    .putExtra(EXTRA_AUTOPLAY, true)
            )
        }
    }
}
