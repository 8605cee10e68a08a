/*
 * Plays live IPTV channels in an ExoPlayer, with a left panel that lists categories or favourite
 * channels and a settings panel for quality, audio and subtitle tracks, night mode and
 * picture-in-picture. onCreate loads the server and credentials and builds the lists. A chosen
 * channel goes through selectChannel, which builds the stream URL, and then playChannel, which
 * creates the player on first use. Both panels share one delayed runnable on the main-thread
 * handler that hides them after HIDE_DELAY_MS, and any touch or key press restarts it. onStop
 * releases the player unless the activity is in picture-in-picture, and onStart rebuilds it from
 * currentChannelId.
 */
package com.melmeno.app

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.melmeno.app.databinding.ActivityLiveTvBinding
import com.melmeno.app.net.PanelApi

/**
 * IPTV ao Vivo: player com um painel à esquerda (categorias / canais) e um painel
 * de configurações. Os painéis escondem sozinhos após uns segundos sem uso.
 */
class LiveTvActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; every view access below goes through it, so no method may run
     * before onCreate has inflated it.
     */
    private lateinit var binding: ActivityLiveTvBinding

    /**
     * Last LiveChannelAdapter built by renderChannelList; it is not cleared when showCategories
     * swaps in the category adapter.
     */
    private var channelAdapter: LiveChannelAdapter? = null
    /**
     * Null in the category list and in Favourites; toggleFavorite uses it to decide which channel
     * list to rebuild.
     */
    private var currentCategory: PanelApi.Category? = null
    private var showingFavorites = false
    /**
     * Id of the channel being played; null until the first selection, and onStart resumes playback
     * only when it is set.
     */
    private var currentChannelId: String? = null

    /**
     * Null until the first playChannel call, and again after onStop or after the PiP window is
     * closed.
     */
    private var player: ExoPlayer? = null
    /**
     * Server, user and pass are filled once in onCreate and feed every stream URL; user also keys
     * favourites, parental locks and PINs.
     */
    private var server = ""
    private var user = ""
    private var pass = ""
    /**
     * Kept apart from overlayVisible; showSettings hides the channel panel and showOverlay hides
     * settings, so these paths never leave both set.
     */
    private var settingsVisible = false

    private var overlayVisible = true
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A single instance so that removeCallbacks can cancel the pending hide before a new one is
     * posted; it closes both panels at once.
     */
    private val hideOverlayRunnable = Runnable {
        hideOverlay()
        hideSettings()
    }

    /**
     * Needs Android O or later, a device without the leanback (TV) feature, and the
     * picture-in-picture feature; it is evaluated on first use, after packageManager is available.
     */
    private val supportsPip: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveTvBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyImmersiveMode()

        val creds = CredentialStore.get(this)
        val serverUrl = CredentialStore.getServer(this)
        // Without stored credentials or a server the activity finishes, and the return skips all
        // listener and list setup.
        if (creds == null || serverUrl == null) {
            finish()
            return
        }
        server = serverUrl
        // The credential pair holds the user name first and the password second.
        user = creds.first
        pass = creds.second

        binding.btnClose.setOnClickListener { hideOverlay() }
        // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task and drops the
        // activities above it, instead of stacking a new copy.
        binding.btnHome.setOnClickListener {
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        binding.tabAll.setOnClickListener { showCategories() }
        binding.tabFavorites.setOnClickListener { showFavorites() }
        binding.listHeader.setOnClickListener { showCategories() }

        // Mostra/esconde o painel de canais com OK no vídeo (toggle real).
        binding.previewPlayer.isFocusable = true
        binding.previewPlayer.setOnClickListener {
            if (overlayVisible) hideOverlay() else showOverlay()
        }

        binding.channelList.layoutManager = LinearLayoutManager(this)
        setupSettingsPanel()

        // Abre com a lista de categorias; só cai em Favoritos se já houver favoritos.
        if (FavoriteChannels.list(this, user).isNotEmpty()) showFavorites() else showCategories()
        // Also starts the auto-hide countdown, so the panel closes by itself if nothing is
        // pressed.
        showOverlay()
    }

    // ------------------------------------------------------------------ //
    // Painel de listas: categorias e canais
    // ------------------------------------------------------------------ //

    private fun allChannels() = ContentStore.items[PanelApi.ContentType.LIVE].orEmpty()

    /**
     * Resets the favourites flag and the category so that toggleFavorite rebuilds nothing while
     * categories are listed.
     */
    private fun showCategories() {
        showingFavorites = false
        currentCategory = null
        binding.listHeader.visibility = View.GONE
        binding.tabAll.setBackgroundResource(R.drawable.season_tab_selected)
        binding.tabFavorites.setBackgroundResource(R.drawable.pill_button_bg)
        val cats = ContentStore.categories[PanelApi.ContentType.LIVE].orEmpty()
        // Keeps only parental keys with the "LIVE:" prefix and strips it, so "LIVE:12" becomes
        // category id "12" for the adapter's lock marks.
        val lockedCats = ParentalControl.lockedCategories(this, user)
            .filter { it.startsWith("LIVE:") }.map { it.substringAfter(":") }.toSet()
        binding.channelList.adapter = LiveCategoryAdapter(cats, "canales", lockedCats) { category ->
            openCategory(category)
        }
        refocusList()
    }

    /** Abre uma categoria, pedindo o PIN se ela estiver bloqueada pelo controle parental. */
    private fun openCategory(category: PanelApi.Category) {
        // A locked category opens only through the PIN dialog; the dialog checks the entered PIN,
        // and the last lambda runs on success.
        if (ParentalControl.isLocked(this, user, PanelApi.ContentType.LIVE, category.id)) {
            PinDialogs.verify(
                this,
                { entered -> ParentalControl.verifyPin(this, user, entered) },
            ) { openCategoryUnlocked(category) }
        } else {
            openCategoryUnlocked(category)
        }
    }

    /**
     * Shows the category name with a back arrow, and allowBack adds the entry that returns to the
     * category list.
     */
    private fun openCategoryUnlocked(category: PanelApi.Category) {
        currentCategory = category
        binding.listHeader.visibility = View.VISIBLE
        binding.listHeader.text = "←  ${category.name}"
        renderChannelList(allChannels().filter { it.categoryId == category.id }, allowBack = true)
    }

    /**
     * Rebuilds the same filtered list without touching the header, so a star change shows at once.
     */
    private fun refreshCategoryChannels(category: PanelApi.Category) {
        renderChannelList(allChannels().filter { it.categoryId == category.id }, allowBack = true)
    }

    private fun showFavorites() {
        showingFavorites = true
        currentCategory = null
        binding.listHeader.visibility = View.GONE
        binding.tabAll.setBackgroundResource(R.drawable.pill_button_bg)
        binding.tabFavorites.setBackgroundResource(R.drawable.season_tab_selected)
        // Favourite ids are read again on each call; the list keeps the ContentStore order, and
        // ids missing from ContentStore are dropped.
        val ids = FavoriteChannels.list(this, user)
        val favorites = allChannels().filter { it.id in ids }
        renderChannelList(favorites, allowBack = false)

        // Sem canal em reprodução, toca o primeiro favorito.
        if (currentChannelId == null) {
            // fromUserClick = false skips the same-channel shortcut in selectChannel, so the first
            // favourite really starts playing.
            favorites.firstOrNull()?.let { selectChannel(it, fromUserClick = false) }
        }
    }

    /**
     * Builds a new adapter on every render, with the favourites read fresh, so stars and the
     * playing highlight always match the stored state.
     */
    private fun renderChannelList(channels: List<PanelApi.ContentItem>, allowBack: Boolean) {
        val favs = FavoriteChannels.list(this, user)
        val adapter = LiveChannelAdapter(
            channels = channels,
            favoriteIds = favs,
            onClick = { selectChannel(it) },
            onToggleFavorite = { toggleFavorite(it) },
            onBack = if (allowBack) ({ showCategories() }) else null,
        )
        // Restores the highlight of the channel now playing, if it is in this list.
        adapter.selectedId = currentChannelId
        channelAdapter = adapter
        binding.channelList.adapter = adapter
        refocusList()
    }

    /** Foca a lista assim que ela é desenhada (layout adia o foco em um post). */
    private fun refocusList() {
        binding.channelList.post { binding.channelList.requestFocus() }
    }

    /** Foca um canal específico (para alternar sem perder a posição). */
    private fun refocusChannel(channelId: String) {
        // -1 means there is no adapter or the channel is not in the list shown; the list itself
        // then takes focus.
        val position = channelAdapter?.positionOf(channelId) ?: -1
        if (position < 0) { refocusList(); return }
        binding.channelList.post {
            // The view holder is null when the row is not laid out yet, for example off screen;
            // focus then falls back to the RecyclerView.
            val vh = binding.channelList.findViewHolderForAdapterPosition(position)
            (vh?.itemView ?: binding.channelList).requestFocus()
        }
    }

    /**
     * After the toggle only the channel list on screen is rebuilt; in the category list neither
     * branch matches and nothing is redrawn.
     */
    private fun toggleFavorite(channel: PanelApi.ContentItem) {
        FavoriteChannels.toggle(this, user, channel.id)
        when {
            showingFavorites -> showFavorites()
            currentCategory != null -> refreshCategoryChannels(currentCategory!!)
        }
    }

    // ------------------------------------------------------------------ //
    // Seleção de canal (toca na hora; alternar NÃO esconde o painel)
    // ------------------------------------------------------------------ //

    private fun selectChannel(channel: PanelApi.ContentItem, fromUserClick: Boolean = true) {
        // A second user click on the channel already playing only closes the panel and does not
        // restart the stream.
        if (fromUserClick && channel.id == currentChannelId) {
            hideOverlay()
            return
        }
        currentChannelId = channel.id
        // The channel is saved and reported before playback starts; onStart later reads it back
        // through LastChannel.get.
        LastChannel.save(this, channel)
        ConnectionReporter.setWatching(this, channel.name)
        channelAdapter?.selectedId = channel.id
        playChannel(PanelApi.liveStreamUrl(server, user, pass, channel.id))
        // Mantém o painel visível e reancora o foco do controle no canal escolhido.
        showOverlay(focusChannelId = channel.id)
    }

    private fun playChannel(url: String) {
        // The player is built once and reused: later calls only swap the media item on the same
        // instance and view.
        val player = player ?: ExoPlayer.Builder(this).build().also {
            player = it
            binding.previewPlayer.player = it
            // An override names one stream's tracks, so the saved quality is applied again to
            // each new stream's tracks.
            it.addListener(object : Player.Listener {
                // Fires each time the tracks of a new stream are known, so the saved quality
                // choice also holds after changing channel.
                override fun onTracksChanged(tracks: Tracks) =
                    setQuality(PlaybackPrefs.getQuality(this@LiveTvActivity))
            })
        }
        // Replaces the current item; prepare then loads it, and playWhenReady makes it start as
        // soon as it is buffered.
        player.setMediaItem(MediaItem.fromUri(url))
        player.playWhenReady = true
        player.prepare()
    }

    // ------------------------------------------------------------------ //
    // Configurações: qualidade (auto/alta/baixa), legendas, faixa de áudio, PiP
    // ------------------------------------------------------------------ //

    private fun setupSettingsPanel() {
        binding.btnCloseSettings.setOnClickListener { hideSettings() }

        // These keys must match the strings that setQuality and refreshQualityButtons compare.
        binding.qualityAuto.setOnClickListener { setQuality("auto") }
        binding.qualityAlta.setOnClickListener { setQuality("alta") }
        binding.qualityBaja.setOnClickListener { setQuality("baja") }

        binding.btnAudioTrack.setOnClickListener {
            showTrackPicker(C.TRACK_TYPE_AUDIO, "Audio", "No hay pistas de audio alternativas.")
        }
        binding.btnSubtitleTrack.setOnClickListener {
            showTrackPicker(C.TRACK_TYPE_TEXT, "Subtítulos", "No hay subtítulos disponibles.")
        }

        binding.btnPip.setOnClickListener { enterPip() }
        // On devices without PiP support the button is hidden, so enterPip is reached only from
        // onUserLeaveHint, which checks supportsPip itself.
        if (!supportsPip) binding.btnPip.visibility = View.GONE

        // Modo noturno: alterna a camada nightOverlay e salva a preferência.
        binding.switchNightMode.isChecked = PlaybackPrefs.isNightMode(this)
        // Sets the overlay from the saved preference before the listener is attached, so the first
        // display does not write the preference again.
        binding.nightOverlay.visibility = if (binding.switchNightMode.isChecked) View.VISIBLE else View.GONE
        binding.switchNightMode.setOnCheckedChangeListener { _, checked ->
            PlaybackPrefs.setNightMode(this, checked)
            binding.nightOverlay.visibility = if (checked) View.VISIBLE else View.GONE
        }

        refreshQualityButtons()
    }

    /** Abre o painel de configurações e esconde o de canais. */
    private fun showSettings() {
        settingsVisible = true
        hideOverlay()
        // Subtitle button and video info are read from the player once, when the panel opens, and
        // are not updated while it stays open.
        refreshSubtitleButton()
        refreshVideoInfo()
        binding.settingsPanel.visibility = View.VISIBLE
        // Foca a 1ª opção de qualidade.
        binding.settingsPanel.post { binding.qualityAuto.requestFocus() }
        // Settings share the channel panel's countdown, and hideOverlayRunnable closes them as
        // well.
        restartHideCountdown()
    }

    private fun hideSettings() {
        settingsVisible = false
        binding.settingsPanel.visibility = View.GONE
    }

    private fun setQuality(quality: String) {
        PlaybackPrefs.setQuality(this, quality)
        // The choice is saved even without a player; the next stream's onTracksChanged applies it.
        val player = player ?: run { refreshQualityButtons(); return }

        // Collects every supported video track from every group as a (group, index) pair.
        val tracks = mutableListOf<Pair<TrackGroup, Int>>()
        for (group in player.currentTracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (i in 0 until group.length) {
                    if (group.isTrackSupported(i)) tracks.add(group.mediaTrackGroup to i)
                }
            }
        }

        // Clears any earlier video override so that at most one is active after this call.
        val builder = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)

        // "auto", or a stream with no supported video track, leaves the choice to ExoPlayer's
        // adaptive selection.
        if (quality == "auto" || tracks.isEmpty()) {
            // Sem override de vídeo: o ExoPlayer escolhe a faixa automaticamente.
            player.trackSelectionParameters = builder.build()
        } else {
            // Ordena pela área do frame; sem tamanho, usa o bitrate.
            val sorted = tracks.sortedBy { (group, i) ->
                val f = group.getFormat(i)
                // Sort key is the frame area, for example 1280×720 = 921600 against 640×360 =
                // 230400; a track without a size uses its bitrate instead.
                if (f.width > 0 && f.height > 0) f.width * f.height else f.bitrate
            }
            // "alta" takes the largest key and any other value takes the smallest, so "baja" gets
            // the lowest track.
            val target = if (quality == "alta") sorted.last() else sorted.first()
            player.trackSelectionParameters = builder
                .setOverrideForType(TrackSelectionOverride(target.first, target.second))
                .build()
        }
        refreshQualityButtons()
    }

    private fun refreshQualityButtons() {
        val current = PlaybackPrefs.getQuality(this)
        // Exactly one button gets the selected background, the one whose key matches the saved
        // preference.
        val buttons = mapOf("auto" to binding.qualityAuto, "alta" to binding.qualityAlta, "baja" to binding.qualityBaja)
        for ((key, view) in buttons) {
            view.setBackgroundResource(
                if (key == current) R.drawable.season_tab_selected else R.drawable.pill_button_bg,
            )
        }
    }

    private fun showTrackPicker(trackType: Int, title: String, emptyMessage: String) {
        val player = player ?: return
        val tracks = mutableListOf<Pair<TrackGroup, Int>>()
        for (group in player.currentTracks.groups) {
            if (group.type == trackType) {
                for (i in 0 until group.length) {
                    if (group.isTrackSupported(i)) tracks.add(group.mediaTrackGroup to i)
                }
            }
        }
        // A stream with no supported track of this type only shows emptyMessage, and no dialog
        // opens.
        if (tracks.isEmpty()) {
            Toast.makeText(this, emptyMessage, Toast.LENGTH_SHORT).show()
            return
        }
        // Labels keep the order of tracks, so the `which` index of the dialog maps straight back
        // to its (group, index) pair.
        val labels = tracks.mapIndexed { index, (group, i) ->
            val format = group.getFormat(i)
            if (trackType == C.TRACK_TYPE_AUDIO) TrackLabels.audio(format, index)
            else TrackLabels.subtitle(format, index)
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, which ->
                val (group, i) = tracks[which]
                // Clears earlier overrides of this type first, so each pick replaces the previous
                // audio or subtitle choice.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(trackType)
                    .setOverrideForType(TrackSelectionOverride(group, i))
                    .build()
            }
            .show()
    }

    /** Oculta o botão Legendas quando o stream não tem legenda. */
    private fun refreshSubtitleButton() {
        // True only if some text group has at least one supported track; with no player the groups
        // are empty and the button hides.
        val hasSubtitles = player?.currentTracks?.groups.orEmpty().any { group ->
            group.type == C.TRACK_TYPE_TEXT && (0 until group.length).any { group.isTrackSupported(it) }
        }
        binding.btnSubtitleTrack.visibility = if (hasSubtitles) View.VISIBLE else View.GONE
    }

    /**
     * Mostra a definição do vídeo (ex.: "1280×720") e a taxa de quadros (ex.: "25 fps"),
     * separadas por " · ".
     */
    private fun refreshVideoInfo() {
        val f = player?.videoFormat
        // Resolution appears only when both sides are positive and fps only when the rate is
        // positive; with neither, the text is blank and the view hides.
        val resolution = if (f != null && f.width > 0 && f.height > 0) "${f.width}×${f.height}" else null
        val fps = f?.frameRate?.takeIf { it > 0f }?.let { fpsText(it) }
        val text = listOfNotNull(resolution, fps).joinToString(" · ")
        binding.videoInfo.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        binding.videoInfo.text = text
    }

    private fun fpsText(frameRate: Float): String {
        // Rounds to two decimals: 23.976 gives 2397.6, then 2398, then 23.98; 25.0 equals its Int,
        // so it prints "25 fps" without ".0".
        val rounded = (Math.round(frameRate * 100f) / 100f)
        val asInt = rounded.toInt()
        val value = if (rounded == asInt.toFloat()) asInt.toString() else rounded.toString()
        return "$value fps"
    }

    // ------------------------------------------------------------------ //
    // Picture-in-Picture
    // ------------------------------------------------------------------ //

    private fun enterPip() {
        // The 16:9 window ratio is fixed; any exception from entering PiP is ignored, and playback
        // stays in the normal window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
                enterPictureInPictureMode(params)
            } catch (_: Exception) { }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app with Home while a stream plays switches to PiP on its own, but only
        // where the device supports it.
        if (supportsPip && player?.isPlaying == true) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The PiP window is too small for the panels, so both are closed on entry.
        if (isInPictureInPictureMode) {
            hideOverlay()
            hideSettings()
        } else if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Leaving PiP while stopped means the PiP window was closed: onStop kept the player
            // for that window, so it is released here as onStop would have.
            ConnectionReporter.setWatching(this, "")
            player?.release()
            player = null
        }
    }

    // ------------------------------------------------------------------ //
    // Overlay: aparece com DPAD direita ou OK no vídeo, some sozinho
    // ------------------------------------------------------------------ //

    /** @param focusChannelId id do canal a focar ao mostrar (ao alternar); null = foca a lista. */
    private fun showOverlay(focusChannelId: String? = null) {
        // Closes settings first so only one panel is shown, then restarts the hide countdown from
        // zero.
        overlayVisible = true
        hideSettings()
        binding.overlayPanel.visibility = View.VISIBLE
        if (focusChannelId != null) refocusChannel(focusChannelId) else refocusList()
        uiHandler.removeCallbacks(hideOverlayRunnable)
        uiHandler.postDelayed(hideOverlayRunnable, HIDE_DELAY_MS)
    }

    /** Esconde somente o painel de canais (configurações têm o fechamento dedicado). */
    private fun hideOverlay() {
        // Also cancels the pending hide, since there is nothing left to hide; the settings panel
        // is left as it is.
        overlayVisible = false
        binding.overlayPanel.visibility = View.GONE
        uiHandler.removeCallbacks(hideOverlayRunnable)
    }

    /** Qualquer interação (toque ou tecla) sobre um painel aberto reinicia a contagem para ele sumir. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only the press (ACTION_DOWN) of a gesture counts, and only while a panel is open; the
        // event is always passed on unchanged.
        if ((overlayVisible || settingsVisible) && event.action == MotionEvent.ACTION_DOWN) restartHideCountdown()
        return super.dispatchTouchEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if ((overlayVisible || settingsVisible) && event.action == KeyEvent.ACTION_DOWN) restartHideCountdown()
        return super.dispatchKeyEvent(event)
    }

    private fun restartHideCountdown() {
        uiHandler.removeCallbacks(hideOverlayRunnable)
        uiHandler.postDelayed(hideOverlayRunnable, HIDE_DELAY_MS)
    }

    // ------------------------------------------------------------------ //
    // Controles remotos
    // ------------------------------------------------------------------ //

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // BACK closes the channel panel first, then settings; with neither open it falls through
        // to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && overlayVisible) {
            hideOverlay()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && settingsVisible) {
            hideSettings()
            return true
        }
        // With no panel open, DPAD right opens the channel list and DPAD down opens settings;
        // other keys keep their default handling.
        if (!overlayVisible && !settingsVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { showOverlay(); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { showSettings(); return true }
            }
        } else if (settingsVisible && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // A última opção (Modo noturno) não tem "abaixo": DOWN fecha o painel.
            val current = currentFocus
            // DOWN closes settings when nothing has focus or when focus is on the night-mode
            // switch; otherwise it moves focus normally.
            if (current == null) { hideSettings(); return true }
            if (current === binding.switchNightMode) { hideSettings(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun applyImmersiveMode() {
        // Hides the status and navigation bars in sticky immersive mode, and the layout flags keep
        // the video laid out under them.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
    }

    override fun onStart() {
        super.onStart()
        // onStop released the player, so this rebuilds it, resumes the last channel and reports it
        // again. It does nothing until a channel has been chosen.
        currentChannelId?.let {
            // Reports the name saved by LastChannel, if any, because onStop reported an empty
            // name.
            LastChannel.get(this)?.let { last -> ConnectionReporter.setWatching(this, last.name) }
            playChannel(PanelApi.liveStreamUrl(server, user, pass, it))
        }
    }

    override fun onStop() {
        super.onStop()
        // In PiP, onStop keeps the player and the report so the PiP window goes on playing;
        // onPictureInPictureModeChanged releases them when that window closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) return
        // Cancels a pending hide so the runnable does not fire while the activity is stopped.
        uiHandler.removeCallbacks(hideOverlayRunnable)
        // Limpa o canal assistido e libera o player.
        ConnectionReporter.setWatching(this, "")
        player?.release()
        player = null
    }

    companion object {
        /**
         * Time in milliseconds, here 5 seconds, that a panel stays open with no touch or key
         * press.
         */
        private const val HIDE_DELAY_MS = 5_000L
    }
}
