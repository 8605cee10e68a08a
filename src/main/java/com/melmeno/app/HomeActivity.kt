/*
 * Shows the home dashboard once content has been loaded: a subscription card, the newest movies, a
 * continue-watching row, a muted live-TV preview of the last channel, a clock and date, and a
 * downloads dialog. onCreate fills the parts that come from stored account and catalogue data.
 * onResume rebuilds the history row and live card and starts the clock and preview, and onPause
 * stops both again. livePlayer keeps preview start and release paired, and ConnectionReporter is
 * told the channel name for as long as that player exists.
 */
package com.melmeno.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melmeno.app.databinding.ActivityHomeBinding
import com.melmeno.app.net.PanelApi

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dashboard principal. Muestra Últimas películas y vista previa de TV.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    /**
     * Non-null only between startLivePreview and releaseLivePreview, and its presence also decides
     * whether the watching status has to be cleared on release.
     */
    private var livePlayer: ExoPlayer? = null
    private val clockFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Writes the current time and date, then reposts itself every 30 seconds. onResume calls run
     * directly so the text is fresh at once, and onPause removes the pending post so the loop
     * stops while the screen is hidden.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            val now = Date()
            binding.clock.text = clockFormat.format(now)
            binding.date.text = dateFormat.format(now)
            clockHandler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without loaded content there is nothing to show, so the user is sent to login and this
        // activity ends before binding is ever assigned.
        if (ContentStore.isEmpty) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupSubscriptionCard()
        setupDashboard()
        Weather.load(binding.weatherTemp)

        binding.cardLive.setOnClickListener { startActivity(Intent(this, LiveTvActivity::class.java)) }
        binding.cardVod.setOnClickListener { openCategories(PanelApi.ContentType.VOD) }
        binding.cardSeries.setOnClickListener { openCategories(PanelApi.ContentType.SERIES) }
        binding.navSwitch.setOnClickListener {
            startActivity(Intent(this, AccountSwitcherActivity::class.java))
            finish()
        }
        binding.navSettings.setOnClickListener { showSettings() }
        binding.navReload.setOnClickListener { reload() }
        binding.navDownloads.setOnClickListener { showDownloadsDialog() }
    }

    override fun onResume() {
        super.onResume()
        // Covers the case where onCreate returned early and binding was never inflated.
        if (::binding.isInitialized) {
            setupContinueWatching()
            setupLiveCard()
            clockRunnable.run()
            startLivePreview()
        }
    }

    override fun onPause() {
        super.onPause()
        clockHandler.removeCallbacks(clockRunnable)
        releaseLivePreview()
    }

    /** "Seguir viendo": los tres primeros elementos del historial. */
    private fun setupContinueWatching() {
        // History is stored per user, so with no signed-in username the section is left untouched.
        val username = CredentialStore.get(this)?.first ?: return
        val items = WatchHistory.list(this, username).take(3)
        binding.continueSection.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        if (items.isEmpty()) return

        binding.rowContinue.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rowContinue.adapter = ContinueWatchingAdapter(items) { entry ->
            if (entry.type == "series" && entry.seriesId != null) {
                SeriesDetailActivity.startAtEpisode(this, entry)
            } else {
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra(PlayerActivity.EXTRA_URL, entry.streamUrl)
                    .putExtra(PlayerActivity.EXTRA_TYPE, entry.type)
                    .putExtra(PlayerActivity.EXTRA_ITEM_ID, entry.itemId)
                    .putExtra(PlayerActivity.EXTRA_TITLE, entry.title)
                    .putExtra(PlayerActivity.EXTRA_POSTER, entry.posterUrl)
                    .putExtra(PlayerActivity.EXTRA_RESUME_MS, entry.positionMs))
            }
        }
    }

    /** Diálogo con los contenidos descargados y en descarga. */
    private fun showDownloadsDialog() {
        val username = CredentialStore.get(this)?.first ?: return
        val dialogView = layoutInflater.inflate(R.layout.dialog_downloads, null)
        val empty = dialogView.findViewById<TextView>(R.id.empty)
        val list = dialogView.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)

        // The dialog reference is needed before refresh runs so the click handler can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .show()

        // Las descargas siguen avanzando en segundo plano, así que el diálogo se actualiza
        // solo mientras está abierto (repostea a sí mismo mientras haya algo en curso).
        val handler = Handler(Looper.getMainLooper())
        fun refresh() {
            Downloads.refresh(this)
            // Items still downloading are listed first, followed by the finished ones.
            val items = Downloads.downloading(this, username) + Downloads.list(this, username)
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            list.adapter = DownloadsAdapter(items, onClick = { e ->
                if (e.status == "downloading") {
                    Toast.makeText(this, "Todavía se está descargando.",
                                   Toast.LENGTH_SHORT).show()
                } else {
                    dialog.dismiss()
                    // Resumes from the watch history position for this item, or from 0 when it has
                    // no history entry.
                    val resume = WatchHistory.find(this, username, e.type, e.itemId)?.positionMs ?: 0L
                    val intent = Intent(this, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_URL, Uri.fromFile(File(e.localPath)).toString())
                        .putExtra(PlayerActivity.EXTRA_TYPE, e.type)
                        .putExtra(PlayerActivity.EXTRA_ITEM_ID, e.itemId)
                        .putExtra(PlayerActivity.EXTRA_TITLE, e.title)
                        .putExtra(PlayerActivity.EXTRA_POSTER, e.posterUrl)
                        .putExtra(PlayerActivity.EXTRA_RESUME_MS, resume)
                    // Series episodes also carry the series id, the series name and, when known,
                    // the season.
                    if (e.type == "series") {
                        intent.putExtra(PlayerActivity.EXTRA_SERIES_ID, e.seriesId)
                            .putExtra(PlayerActivity.EXTRA_SERIES_NAME, e.seriesName)
                        e.season?.let { intent.putExtra(PlayerActivity.EXTRA_SEASON, it) }
                    }
                    startActivity(intent)
                }
            }, onRemove = { e ->
                AlertDialog.Builder(this)
                    .setTitle("Eliminar descarga")
                    .setMessage("¿Eliminar \"${e.title}\" del dispositivo?")
                    .setPositiveButton("Eliminar") { _, _ -> Downloads.remove(this, e); refresh() }
                    .setNegativeButton("Cancelar", null)
                    .show()
            })
            // Drops any earlier scheduled refresh so at most one is pending. For example, a
            // removal that calls refresh while a 1500 ms tick is queued still leaves only one
            // future tick.
            handler.removeCallbacksAndMessages(null)
            // Polls every 1500 ms only while at least one item is still downloading, so once every
            // download has finished the loop ends by itself.
            if (items.any { it.status == "downloading" }) {
                handler.postDelayed({ refresh() }, 1500)
            }
        }
        refresh()
        // Closing the dialog cancels the pending poll so no refresh runs after it is gone.
        dialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
    }

    private fun openCategories(type: PanelApi.ContentType) {
        startActivity(Intent(this, VodCategoriesActivity::class.java)
            .putExtra(VodCategoriesActivity.EXTRA_TYPE, type.name))
    }

    private fun setupSubscriptionCard() {
        // Shows a dash when no credentials are stored.
        val username = CredentialStore.get(this)?.first ?: "—"
        binding.subUsername.text = username
        val accountInfo = ContentStore.accountInfo
        binding.subMac.text = "MAC ${DeviceInfo.mac(this)}"

        // Without account info the status reads as no data and the connection and expiry fields
        // are cleared.
        if (accountInfo == null) {
            binding.subStatus.text = "· sin datos"
            binding.subConnections.text = ""
            binding.subExpiry.text = ""
            return
        }

        binding.subStatus.text = "· ${accountInfo.status.ifBlank { "—" }}"
        binding.subConnections.text =
            "${accountInfo.activeConnections} / ${accountInfo.maxConnections} conexiones"

        val exp = accountInfo.expDate
        // expDate is in seconds, hence the multiplication by 1000 for Date. Zero, negative values
        // and values above the upper bound show no expiry, so exp = 0 gives "Sin vencimiento".
        binding.subExpiry.text = if (exp <= 0L || exp > 4_102_444_800L) {
            "Sin vencimiento"
        } else {
            val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(exp * 1000))
            "Vence: $date"
        }
    }

    private fun showSettings() {
        AlertDialog.Builder(this)
            .setTitle("Configuración")
            .setItems(arrayOf("Control parental", "Cerrar sesión")) { _, which ->
                when (which) {
                    0 -> startActivity(Intent(this, ParentalControlActivity::class.java))
                    1 -> {
                        // Desconecta, cierra sesión y vuelve al inicio de sesión.
                        ConnectionReporter.stop(this)
                        CredentialStore.logout(this)
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                }
            }
            .show()
    }

    // ── Dashboard visual ──────────────────────────────────────────

    /** Llena: Últimas películas. La tarjeta de TV se llena en cada onResume. */
    private fun setupDashboard() {
        setupLatestMovies()
    }

    private fun setupLatestMovies() {
        // A missing VOD entry yields an empty row. Otherwise the row holds the 12 items with the
        // largest addedAt, newest first.
        val movies = ContentStore.items[PanelApi.ContentType.VOD].orEmpty()
            .sortedByDescending { it.addedAt }
            .take(12)
        binding.rowLatest.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rowLatest.adapter = PosterAdapter(movies) { item ->
            MovieDetailActivity.start(this, item)
        }
    }

    private fun setupLiveCard() {
        // Runs on every resume so the card reflects whatever LastChannel holds at that moment.
        val last = LastChannel.get(this)
        if (last == null) {
            binding.liveBadge.visibility = View.GONE
            binding.liveTitle.text = "TV en vivo"
            binding.liveSubtitle.text = "Toca para elegir un canal"
        } else {
            binding.liveBadge.visibility = View.VISIBLE
            binding.liveTitle.text = last.name
            binding.liveSubtitle.text = "Último canal reproducido"
            ImageLoader.load(binding.livePoster, last.posterUrl)
        }
        binding.liveCard.setOnClickListener {
            startActivity(Intent(this, LiveTvActivity::class.java))
        }
    }

    /** Reproduce silenciado el último canal visto en la tarjeta de TV. */
    private fun startLivePreview() {
        // A missing channel, credentials or server skips the preview entirely. An existing player
        // also returns early, so repeated resumes never build a second player.
        val channel = LastChannel.get(this) ?: return
        val (user, pass) = CredentialStore.get(this) ?: return
        val server = CredentialStore.getServer(this) ?: return
        if (livePlayer != null) return

        // Reports the previewed channel as being watched for as long as the preview player exists.
        ConnectionReporter.setWatching(this, channel.name)
        val url = PanelApi.liveStreamUrl(server, user, pass, channel.id)
        val exo = ExoPlayer.Builder(this).build().apply {
            binding.livePreview.player = this
            setMediaItem(MediaItem.fromUri(url))
            playWhenReady = true
            // The preview is muted.
            volume = 0f
            prepare()
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // The poster covers the video until playback actually starts and comes back
                    // whenever playback stops.
                    binding.livePoster.visibility = if (isPlaying) View.GONE else View.VISIBLE
                }
            })
        }
        livePlayer = exo
    }

    private fun releaseLivePreview() {
        // Clears the watching status only if a preview was running, matching the setWatching call
        // in startLivePreview.
        if (livePlayer != null) ConnectionReporter.setWatching(this, "")
        livePlayer?.release()
        livePlayer = null
        // Shows the poster again so the card is not blank once the player is gone.
        binding.livePoster.visibility = View.VISIBLE
    }

    private fun reload() {
        // Forces a fresh content load through LoadingActivity and closes the dashboard.
        startActivity(Intent(this, LoadingActivity::class.java).putExtra(LoadingActivity.EXTRA_FORCE, true))
        finish()
    }
}
