/*
 * Shows one series episode's details from launch extras and lets the user play it, restart it, or
 * download it. start packs the episode fields into an Intent, and onCreate unpacks them into
 * fields and views. onCreate then reads stored credentials and closes the screen if any are
 * missing. play and toggleDownload both build the stream URL from those fields, and play prefers a
 * local download when one exists. While the screen is resumed, downloadPoll re-runs
 * updateDownloadButton every 1.5 seconds on the main thread, and onPause cancels it.
 */
package com.melmeno.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melmeno.app.databinding.ActivityEpisodeDetailBinding
import com.melmeno.app.net.PanelApi

class EpisodeDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEpisodeDetailBinding

    /**
     * These stay empty or zero until onCreate reads the extras; server, user and pass stay empty
     * unless both credentials and a server are stored.
     */
    private var seriesId = ""
    private var seriesName = ""
    private var episodeId = ""
    private var season = 0
    private var episodeNum = 0
    /**
     * This default applies when the container extra is absent, and the value is passed to both the
     * stream URL and the download.
     */
    private var containerExtension = "mp4"
    private var server = ""
    private var user = ""
    private var pass = ""

    /**
     * Bound to the main looper so the poll can update views directly.
     */
    private val downloadHandler = Handler(Looper.getMainLooper())
    /**
     * Each run refreshes the button and then posts itself again 1500 ms later, so a single run
     * keeps the chain going until its callbacks are removed.
     */
    private val downloadPoll = object : Runnable {
        override fun run() {
            updateDownloadButton()
            downloadHandler.postDelayed(this, 1500)
        }
    }

    companion object {
        private const val EXTRA_SERIES_ID = "series_id"
        private const val EXTRA_SERIES_NAME = "series_name"
        private const val EXTRA_SERIES_POSTER = "series_poster"
        private const val EXTRA_SERIES_TMDB_ID = "series_tmdb_id"
        private const val EXTRA_EPISODE_ID = "episode_id"
        private const val EXTRA_SEASON = "season"
        private const val EXTRA_EPISODE_NUM = "episode_num"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_DURATION = "duration"
        private const val EXTRA_PLOT = "plot"
        private const val EXTRA_RATING = "rating"
        private const val EXTRA_THUMBNAIL = "thumbnail"
        private const val EXTRA_CONTAINER = "container"

        /**
         * This is the only code shown that fills the extras onCreate reads; the poster and TMDB id
         * may be null and are forwarded unchanged to the player and the download.
         */
        fun start(
            context: Context,
            seriesId: String,
            seriesName: String,
            seriesPosterUrl: String?,
            seriesTmdbId: String?,
            ep: PanelApi.Episode
        ) {
            context.startActivity(
                Intent(context, EpisodeDetailActivity::class.java)
                    .putExtra(EXTRA_SERIES_ID, seriesId)
                    .putExtra(EXTRA_SERIES_NAME, seriesName)
                    .putExtra(EXTRA_SERIES_POSTER, seriesPosterUrl)
                    .putExtra(EXTRA_SERIES_TMDB_ID, seriesTmdbId)
                    .putExtra(EXTRA_EPISODE_ID, ep.id)
                    .putExtra(EXTRA_EPISODE_NUM, ep.episodeNum)
                    .putExtra(EXTRA_SEASON, ep.season)
                    .putExtra(EXTRA_TITLE, ep.title)
                    .putExtra(EXTRA_DURATION, ep.duration)
                    .putExtra(EXTRA_PLOT, ep.plot)
                    .putExtra(EXTRA_RATING, ep.rating)
                    .putExtra(EXTRA_THUMBNAIL, ep.thumbnailUrl)
                    .putExtra(EXTRA_CONTAINER, ep.containerExtension)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpisodeDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: ""
        seriesName = intent.getStringExtra(EXTRA_SERIES_NAME) ?: ""
        episodeId = intent.getStringExtra(EXTRA_EPISODE_ID) ?: ""
        season = intent.getIntExtra(EXTRA_SEASON, 0)
        episodeNum = intent.getIntExtra(EXTRA_EPISODE_NUM, 0)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val duration = intent.getStringExtra(EXTRA_DURATION) ?: ""
        val plot = intent.getStringExtra(EXTRA_PLOT) ?: ""
        val rating = intent.getStringExtra(EXTRA_RATING) ?: ""
        val thumbnail = intent.getStringExtra(EXTRA_THUMBNAIL)
        containerExtension = intent.getStringExtra(EXTRA_CONTAINER) ?: "mp4"

        binding.seriesName.text = seriesName
        // A blank title falls back to the episode number, so episode 5 with no title shows
        // "Episodio 5".
        binding.title.text = title.ifBlank { "Episodio $episodeNum" }
        // Blank parts are dropped before joining, so season 2, episode 5 and no duration gives
        // "Temporada 2 • Episodio 5"; season 0 still appears because its text is not blank.
        binding.meta.text = listOf(
            "Temporada $season",
            "Episodio $episodeNum",
            duration
        ).filter { it.isNotBlank() }.joinToString(" • ")
        // Rating text that is not a number becomes null before it reaches starText.
        binding.rating.text = MovieDetailActivity.starText(rating.toDoubleOrNull())
        binding.plot.text = plot.ifBlank { "Sin descripción disponible." }
        // The series poster is used only when the thumbnail extra is null; an empty thumbnail
        // string is passed on as is.
        ImageLoader.load(binding.poster, thumbnail ?: intent.getStringExtra(EXTRA_SERIES_POSTER))

        binding.topbar.btnBack.setOnClickListener { finish() }
        binding.topbar.btnHome.setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity and drops the
            // activities above it, instead of stacking a new one.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        // Credentials are checked after the views and top bar are set up; without an episode id,
        // credentials or a server, the screen closes before the action buttons get listeners.
        val c = CredentialStore.get(this)
        val s = CredentialStore.getServer(this)
        if (episodeId.isBlank() || c == null || s == null) {
            finish()
            return
        }
        server = s; user = c.first; pass = c.second

        binding.btnPlay.setOnClickListener { play(resume = true) }
        binding.btnRestart.setOnClickListener { play(resume = false) }
        binding.btnDownload.setOnClickListener { toggleDownload() }
    }

    override fun onResume() {
        super.onResume()
        // user is still empty when onCreate bailed out, so no history or download lookup runs with
        // blank credentials.
        if (user.isEmpty()) return
        // This runs on every resume, so coming back from the player updates the play label and the
        // restart button.
        val hasResume = WatchHistory.find(this, user, "series", episodeId) != null
        binding.btnPlay.text = if (hasResume) "▶  Continuar" else "▶  Reproducir"
        binding.btnRestart.visibility = if (hasResume) View.VISIBLE else View.GONE
        // Runs once immediately and starts the 1.5 s polling chain, which onPause removes.
        downloadPoll.run()
    }

    override fun onPause() {
        super.onPause()
        downloadHandler.removeCallbacks(downloadPoll)
    }

    private fun play(resume: Boolean) {
        // A local download URI wins over the network stream URL.
        val local = Downloads.localUriFor(this, user, "series", episodeId)
        val url = local?.toString()
            ?: PanelApi.seriesStreamUrl(server, user, pass, episodeId, containerExtension)
        // With resume false (the restart button) playback starts at 0, and it also starts at 0
        // when there is no history entry.
        val resumeMs = if (resume) {
            WatchHistory.find(this, user, "series", episodeId)?.positionMs ?: 0L
        } else {
            0L
        }
        // The player title uses no zero padding, so series "X", season 2, episode 5 gives "X ·
        // S2E5".
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_TYPE, "series")
                .putExtra(PlayerActivity.EXTRA_ITEM_ID, episodeId)
                .putExtra(PlayerActivity.EXTRA_TITLE, "$seriesName · S${season}E$episodeNum")
                .putExtra(PlayerActivity.EXTRA_POSTER, intent.getStringExtra(EXTRA_SERIES_POSTER))
                .putExtra(PlayerActivity.EXTRA_RESUME_MS, resumeMs)
                .putExtra(PlayerActivity.EXTRA_SERIES_ID, seriesId)
                .putExtra(PlayerActivity.EXTRA_SERIES_NAME, seriesName)
                .putExtra(PlayerActivity.EXTRA_SEASON, season)
                .putExtra(PlayerActivity.EXTRA_EPISODE_NUM, episodeNum)
                .putExtra(PlayerActivity.EXTRA_TMDB_ID, intent.getStringExtra(EXTRA_SERIES_TMDB_ID))
        )
    }

    private fun toggleDownload() {
        val existing = Downloads.find(this, user, "series", episodeId)
        // A null status (no record) and any status other than done or downloading both fall
        // through to the start branch.
        when (existing?.status) {
            "done" -> AlertDialog.Builder(this)
                .setTitle("Eliminar descarga")
                .setMessage("¿Eliminar el episodio $episodeNum descargado?")
                .setPositiveButton("Eliminar") { _, _ ->
                    Downloads.remove(this, existing)
                    // Refreshes the button right after removal instead of waiting for the next
                    // poll tick.
                    updateDownloadButton()
                }
                .setNegativeButton("Cancelar", null)
                .show()
            "downloading" -> Toast.makeText(this, "Ya se está descargando.", Toast.LENGTH_SHORT).show()
            else -> {
                val url = PanelApi.seriesStreamUrl(server, user, pass, episodeId, containerExtension)
                // Uses the same label format as the player title.
                val dlTitle = "$seriesName · S${season}E$episodeNum"
                val ok = Downloads.start(
                    this, user, "series", episodeId, dlTitle,
                    intent.getStringExtra(EXTRA_SERIES_POSTER),
                    url, containerExtension,
                    seriesId, seriesName, season
                )
                Toast.makeText(
                    this,
                    if (ok) "Descargando…" else "No se pudo iniciar la descarga.",
                    Toast.LENGTH_SHORT
                ).show()
                // Removing first leaves a single pending poll rather than a second chain alongside
                // the one from onResume; on failure the button is refreshed once and no poll is
                // rescheduled.
                downloadHandler.removeCallbacks(downloadPoll)
                if (ok) downloadHandler.post(downloadPoll) else updateDownloadButton()
            }
        }
    }

    private fun updateDownloadButton() {
        // The refresh runs before every lookup.
        Downloads.refresh(this)
        when (val d = Downloads.find(this, user, "series", episodeId)) {
            null -> {
                binding.btnDownload.text = "⬇  Descargar"
                binding.downloadProgress.visibility = View.GONE
                downloadHandler.removeCallbacks(downloadPoll)
            }
            else -> when (d.status) {
                "downloading" -> {
                    // The same percentage drives both the button label and the progress bar.
                    val pct = Downloads.progressPercent(this, d)
                    binding.btnDownload.text = "⬇  Descargando… ${pct}%"
                    binding.downloadProgress.visibility = View.VISIBLE
                    binding.downloadProgress.progress = pct
                }
                "done" -> {
                    binding.btnDownload.text = "🗑  Eliminar descarga"
                    binding.downloadProgress.visibility = View.GONE
                }
                else -> {
                    binding.btnDownload.text = "⬇  Descargar"
                    binding.downloadProgress.visibility = View.GONE
                    downloadHandler.removeCallbacks(downloadPoll)
                }
            }
        }
    }
}
