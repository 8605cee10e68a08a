/*
 * Shows one series' details with season tabs and an episode list, and lets the user download or
 * delete single episodes. The companion helpers build the launching intent, and onCreate reads
 * those extras and the stored credentials, then fetches the series info on the IO dispatcher.
 * buildSeasonTabs then creates one tab per season and calls showSeason, which replaces the list
 * adapter using the episodes, watch history and download records. refreshSeasonView redraws the
 * current season on resume and after download actions, keeping scroll and focus, and polls every
 * 1500 ms while an episode of that season is downloading. onPause cancels the polling.
 */
package com.melmeno.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.melmeno.app.databinding.ActivitySeriesDetailBinding
import com.melmeno.app.net.PanelApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Info de una serie + selector de temporadas + lista de episodios.
 *
 * Recibe por extras: "id" (series_id), "name" (titulo) y opcionalmente
 * "poster" (URL) para mostrarlo mientras carga.
 */
class SeriesDetailActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_POSTER = "poster"
        private const val EXTRA_INITIAL_SEASON = "initial_season"
        private const val EXTRA_HIGHLIGHT_EPISODE_ID = "highlight_episode_id"

        /**
         * No initial season or highlight extra is passed, so the first season by number is shown.
         */
        fun start(context: Context, item: PanelApi.ContentItem) {
            context.startActivity(
                Intent(context, SeriesDetailActivity::class.java)
                    .putExtra(EXTRA_ID, item.id)
                    .putExtra(EXTRA_NAME, item.name)
                    .putExtra(EXTRA_POSTER, item.posterUrl)
            )
        }

        /**
         * Abre la serie en la temporada que el historial tenia y ubica la
         * lista en ese episodio. Si la entrada no tiene dato de serie no
         * hace nada.
         */
        fun startAtEpisode(context: Context, entry: WatchHistory.Entry) {
            // Entries without a series id are ignored and no activity is started.
            val seriesId = entry.seriesId ?: return
            context.startActivity(
                Intent(context, SeriesDetailActivity::class.java)
                    .putExtra(EXTRA_ID, seriesId)
                    .putExtra(EXTRA_NAME, entry.seriesName ?: entry.title)
                    .putExtra(EXTRA_POSTER, entry.posterUrl)
                    .putExtra(EXTRA_INITIAL_SEASON, entry.season ?: 0)
                    .putExtra(EXTRA_HIGHLIGHT_EPISODE_ID, entry.itemId)
            )
        }
    }

    private lateinit var binding: ActivitySeriesDetailBinding

    private var seriesId: String = ""
    private var seriesName: String = ""
    private var posterUrl: String? = null
    private var initialSeason: Int? = null
    private var highlightEpisodeId: String? = null
    /**
     * Stays null until the fetch succeeds, so refreshSeasonView does nothing before then.
     */
    private var info: PanelApi.SeriesInfo? = null
    /**
     * Set by buildSeasonTabs and by tab clicks. refreshSeasonView redraws this season.
     */
    private var currentSeason: Int? = null
    private var user: String = ""
    private var pass: String = ""
    private var server: String = ""

    // Polling de la temporada mientras haya algún episodio descargándose
    // (ver refreshSeasonView/downloadPoll).
    private val downloadHandler = Handler(Looper.getMainLooper())
    private val downloadPoll = Runnable { refreshSeasonView() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySeriesDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        seriesId = intent.getStringExtra(EXTRA_ID).orEmpty()
        seriesName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        posterUrl = intent.getStringExtra(EXTRA_POSTER)
        // startAtEpisode always puts this extra, sending 0 when the entry has no season. A 0 that
        // matches no season falls back to the first season in buildSeasonTabs.
        initialSeason = if (intent.hasExtra(EXTRA_INITIAL_SEASON)) {
            intent.getIntExtra(EXTRA_INITIAL_SEASON, 0)
        } else null
        highlightEpisodeId = intent.getStringExtra(EXTRA_HIGHLIGHT_EPISODE_ID)
        binding.title.text = seriesName
        ImageLoader.load(binding.poster, posterUrl)

        binding.topbar.btnBack.setOnClickListener { finish() }
        binding.topbar.btnHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        val creds = CredentialStore.get(this)
        val savedServer = CredentialStore.getServer(this)
        // Leaving here keeps user empty and skips the fetch. onResume checks user to avoid
        // refreshing without credentials.
        if (seriesId.isBlank() || creds == null || savedServer == null) { finish(); return }
        server = savedServer
        user = creds.first
        pass = creds.second

        binding.episodeList.layoutManager = LinearLayoutManager(this)

        lifecycleScope.launch {
            val details = withContext(Dispatchers.IO) {
                PanelApi.getSeriesInfo(server, user, pass, seriesId)
            }
            // The spinner is hidden whether or not the fetch succeeded.
            binding.loading.visibility = View.GONE
            if (details == null) {
                Toast.makeText(this@SeriesDetailActivity,
                    "No se pudo cargar la información.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            info = details

            // For example, releaseDate "2019-05-01" and genre "Drama" give "2019 • Drama". Blank
            // parts are dropped, so no separator is left dangling.
            binding.meta.text = listOf(details.releaseDate.take(4), details.genre)
                .filter { it.isNotBlank() }.joinToString(" • ")
            binding.rating.text = MovieDetailActivity.starText(details.rating.toDoubleOrNull())
            binding.plot.text = details.plot.ifBlank { "Sin descripción disponible." }
            val castLines = listOfNotNull(
                details.director.takeIf { it.isNotBlank() }?.let { "Director: $it" },
                details.cast.takeIf { it.isNotBlank() }?.let { "Reparto: $it" }
            )
            binding.cast.text = castLines.joinToString("\n")

            // The trailer button is shown only when an id is present and opens the standard
            // YouTube watch URL.
            val trailer = details.youtubeTrailer
            if (trailer != null) {
                binding.btnTrailer.visibility = View.VISIBLE
                binding.btnTrailer.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=$trailer")))
                }
            }

            buildSeasonTabs(details)
        }
    }

    private fun buildSeasonTabs(details: PanelApi.SeriesInfo) {
        // Sorting makes first() the lowest-numbered season. A series without seasons gets no tabs
        // and no episode list.
        val seasons = details.seasons.sortedBy { it.number }
        if (seasons.isEmpty()) return

        binding.seasonTabs.removeAllViews()
        // Si veníamos desde el historial, abrir en la temporada donde se
        // había quedado (si existe); si no, la primera (orden natural).
        var selected = initialSeason?.takeIf { wanted -> seasons.any { it.number == wanted } }
            ?: seasons.first().number
        seasons.forEach { season ->
            val tab = TextView(this).apply {
                setPadding(dp(18), dp(10), dp(18), dp(10))
                text = season.name
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // selected is one variable shared by every tab's listener, so each click
                    // overwrites the last choice.
                    selected = season.number
                    currentSeason = selected
                    showSeason(details, selected)
                    refreshTabStyles(selected)
                }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(10) }
            tab.layoutParams = lp
            // The tag holds the season number. refreshTabStyles compares it to pick the
            // highlighted background.
            tab.tag = season.number
            binding.seasonTabs.addView(tab)
        }
        currentSeason = selected
        showSeason(details, selected)
        refreshTabStyles(selected)
    }

    /**
     * tag is typed Any?, so == compares the boxed Int values. A tag of 2 matches selected 2.
     */
    private fun refreshTabStyles(selected: Int) {
        for (i in 0 until binding.seasonTabs.childCount) {
            val tab = binding.seasonTabs.getChildAt(i)
            tab.setBackgroundResource(
                if (tab.tag == selected) R.drawable.season_tab_selected else R.drawable.pill_button_bg
            )
        }
    }

    private fun showSeason(details: PanelApi.SeriesInfo, season: Int) {
        // A season number with no key in the episode map gives an empty list instead of failing.
        val episodes = details.episodes[season].orEmpty()
        // Only "series" history entries are kept, keyed by item id. If two entries share an id,
        // associateBy keeps the last one.
        val progressByItemId = WatchHistory.list(this, user)
            .filter { it.type == "series" }
            .associateBy { it.itemId }
        // Only episodes with a download record get a key, so the adapter can treat a missing key
        // as not downloaded.
        val downloadsByItemId = episodes.mapNotNull { ep ->
            Downloads.find(this, user, "series", ep.id)?.let { ep.id to it }
        }.toMap()
        binding.episodeList.adapter = EpisodeAdapter(
            episodes = episodes,
            history = progressByItemId,
            downloads = downloadsByItemId,
            onClick = { ep ->
                EpisodeDetailActivity.start(
                    context = this,
                    seriesId = seriesId,
                    seriesName = seriesName,
                    seriesPosterUrl = posterUrl,
                    seriesTmdbId = info?.tmdbId,
                    ep = ep
                )
            },
            onDownloadClick = ::onDownloadToggle
        )
        // Al llegar desde el historial, ubicar la lista en el episodio
        // que se estaba viendo. Solo una vez (no ante cada cambio de
        // pestana de temporada).
        val highlightIndex = episodes.indexOfFirst { it.id == highlightEpisodeId }
        // Clearing the id after the first match stops later redraws, from tab switches or polling,
        // from jumping back. If the episode is in another season, the id stays set until that
        // season is shown.
        if (highlightIndex >= 0) {
            binding.episodeList.scrollToPosition(highlightIndex)
            highlightEpisodeId = null
        }
    }

    // Recarga la vista de la temporada actual al volver (el estado de
    // descarga/progreso pudo cambiar mientras tanto); polling si hay
    // algo descargándose.
    override fun onResume() {
        super.onResume()
        // Empty user means onCreate left early, so there is nothing to refresh.
        if (user.isEmpty()) return
        refreshSeasonView()
    }

    override fun onPause() {
        super.onPause()
        downloadHandler.removeCallbacks(downloadPoll)
    }

    private fun refreshSeasonView() {
        Downloads.refresh(this)
        val details = info
        val season = currentSeason
        if (details != null && season != null) {
            // The redraw builds a new adapter; the list keeps its scroll position and focused view.
            val list = binding.episodeList
            // The layout state is saved before showSeason swaps the adapter and restored right
            // after.
            val scroll = list.layoutManager?.onSaveInstanceState()
            // Holds the adapter position of the focused row and the id of the focused view inside
            // it.
            val focus = list.focusedChild?.let { list.getChildAdapterPosition(it) to list.findFocus()?.id }
            showSeason(details, season)
            list.layoutManager?.onRestoreInstanceState(scroll)
            focus?.let { (pos, id) ->
                list.post {
                    val row = list.findViewHolderForAdapterPosition(pos)?.itemView
                    (id?.let { row?.findViewById<View>(it) } ?: row)?.requestFocus()
                }
            }
            // Any pending poll is removed before posting again, so at most one is queued.
            downloadHandler.removeCallbacks(downloadPoll)
            val episodes = details.episodes[season].orEmpty()
            // Each tick runs refreshSeasonView again, so polling continues until no episode in the
            // shown season is still "downloading".
            if (episodes.any {
                    Downloads.find(this, user, "series", it.id)?.status == "downloading"
                }) {
                downloadHandler.postDelayed(downloadPoll, 1500)
            }
        }
    }

    private fun onDownloadToggle(ep: PanelApi.Episode) {
        val existing = Downloads.find(this, user, "series", ep.id)
        // A missing record gives a null status and, like any status other than "done" or
        // "downloading", starts a new download.
        when (existing?.status) {
            "done" -> {
                AlertDialog.Builder(this)
                    .setTitle("Eliminar descarga")
                    .setMessage("¿Eliminar el episodio ${ep.episodeNum} descargado?")
                    .setPositiveButton("Eliminar") { _, _ ->
                        Downloads.remove(this, existing)
                        refreshSeasonView()
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
            "downloading" -> {
                Toast.makeText(this, "Ya se está descargando.", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val url = PanelApi.seriesStreamUrl(server, user, pass, ep.id, ep.containerExtension)
                // For example, series "Lost" with season 1 episode 3 gives "Lost · S1E3".
                val title = "$seriesName · S${ep.season}E${ep.episodeNum}"
                val started = Downloads.start(
                    this, user, "series", ep.id, title, posterUrl, url, ep.containerExtension,
                    seriesId = seriesId, seriesName = seriesName, season = ep.season
                )
                Toast.makeText(this,
                    if (started) "Descargando…" else "No se pudo iniciar la descarga.",
                    Toast.LENGTH_SHORT).show()
                // The redraw also starts polling if the new record is already "downloading".
                refreshSeasonView()
            }
        }
    }

    /**
     * Converts dp to pixels, dropping the fraction. At density 2.0, dp(18) gives 36 and at 1.5,
     * dp(10) gives 15.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
