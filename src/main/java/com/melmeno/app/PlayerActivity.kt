/*
 * Plays one stream, whose URL comes from the launching intent, in a full-screen ExoPlayer. It adds
 * resize cycling, audio and subtitle track pickers, online subtitle search and download, a screen
 * lock, brightness and volume swipes, picture-in-picture, a media session with a playback
 * notification, and handoff to a Cast session. onCreate builds the local player and then runs one
 * setup method per feature. The intent extras are read again wherever a title, URL or ID is
 * needed. The local player and the CastPlayer take turns on the same PlayerView, and isCasting and
 * wasPlayingBeforeCast carry state between the two switch methods. A weak reference in the
 * companion lets the nested MediaButtons receiver send keys to the open activity. Progress is
 * saved on every onPause, the player is paused in onStop, and everything is released in onDestroy.
 */
package com.melmeno.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Rational
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.media.session.MediaButtonReceiver
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.melmeno.app.net.SubDLApi

import java.io.File
import java.lang.ref.WeakReference

/**
 * EXTRA_URL is the only extra that must be present. The other extras only enable optional features
 * such as progress saving, subtitle search and the display title.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Built in onCreate and set to null in onDestroy. Every user reads it through a null check, so
     * callbacks that arrive after release do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Stays null when no CastContext could be obtained, so neither switch method can ever run in
     * that case.
     */
    private var castPlayer: CastPlayer? = null
    /**
     * True from switchToCast until switchToLocal. It decides which player the media keys toggle
     * and which position saveProgress records.
     */
    private var isCasting = false
    /**
     * Captured when casting begins. It becomes the cast item's playWhenReady and later decides
     * whether local playback resumes after casting ends.
     */
    private var wasPlayingBeforeCast = false
    private lateinit var castIndicator: TextView
    private var mediaSession: MediaSessionCompat? = null
    private lateinit var playerView: PlayerView
    private lateinit var extraControls: View
    private lateinit var btnLock: TextView
    /**
     * While true, the controller is disabled, every touch on the gesture overlay is swallowed, and
     * back unlocks instead of leaving.
     */
    private var isLocked = false

    // PIP no se anuncia en TV aunque el hardware lo soporte.
    private val supportsPip: Boolean by lazy {
        // Evaluated once, on first use. PiP needs API 26 and the device must declare
        // picture-in-picture.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    // Gestos: mitad izquierda -> brillo, mitad derecha -> volumen
    private lateinit var audioManager: AudioManager
    private lateinit var gestureIndicator: TextView
    private lateinit var gestureDetector: GestureDetector
    /**
     * Set only once per gesture, when the drag first passes the threshold. ACTION_DOWN, ACTION_UP
     * and ACTION_CANCEL reset it.
     */
    private var dragMode = 0 // 0 = indefinido, 1 = brillo, 2 = volumen
    /**
     * Starts at the ACTION_DOWN position. It is moved to where the threshold was crossed, so the
     * adjustment starts at zero there and does not jump by the threshold distance.
     */
    private var dragStartY = 0f
    /**
     * Brightness at the moment the brightness drag begins. The scaled finger delta is added to it.
     */
    private var dragStartBrightness = 0.5f
    /**
     * Music stream volume, in stream steps, at the moment the volume drag begins.
     */
    private var dragStartVolume = 0
    // El gesto entero se consume o se deja pasar según el estado de los
    // controles al posarse el dedo.
    private var consumingGesture = false

    // Modos de ajuste de imagen que se alternan con el botón de aspecto
    private val resizeModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT to "Ajustar",
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM to "Llenar pantalla",
        AspectRatioFrameLayout.RESIZE_MODE_FILL to "Estirar"
    )
    /**
     * Index into resizeModes, starting at the fit entry. The first tap therefore moves to zoom,
     * and the index wraps back to 0 after stretch.
     */
    private var resizeIndex = 0

    /**
     * Covers the deprecated systemUiVisibility flags used for immersive mode.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Sticky immersive mode: the bars stay hidden, and an edge swipe shows them only
            // briefly before they hide again.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
            setContentView(R.layout.activity_player)
            playerView = findViewById(R.id.player_view)

            val url = intent.getStringExtra(EXTRA_URL)
            // Without a URL the activity closes before any player exists. onDestroy still runs and
            // handles the null player.
            if (url == null) {
                finish()
                return
            }
            // A missing title is reported as an empty string. onDestroy reports an empty string
            // again when the activity goes away.
            ConnectionReporter.setWatching(this, intent.getStringExtra(EXTRA_TITLE) ?: "")

            // The default of 0 means start from the beginning. Only a positive value causes a
            // seek.
            val resumeMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L)

            val p = ExoPlayer.Builder(this).build()
            playerView.player = p
            p.setMediaItem(MediaItem.fromUri(url))
            p.playWhenReady = true
            p.prepare()
            // The seek is requested right after prepare, so playback begins at the resume point
            // instead of at zero.
            if (resumeMs > 0) p.seekTo(resumeMs)
            player = p
            // Published only once a player exists, so a media button routed through MediaButtons
            // always finds a usable player.
            openPlayer = WeakReference(this)

            extraControls = findViewById(R.id.extra_controls)
            // La barra extra sigue la visibilidad de los controles del reproductor
            playerView.setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener { visibility ->
                    extraControls.visibility = visibility
                }
            )

            findViewById<View>(R.id.btn_aspect).setOnClickListener { cycleResizeMode() }
            // The audio picker has no "off" entry. Subtitles use their own menu, which adds an off
            // entry and the online search.
            findViewById<View>(R.id.btn_audio).setOnClickListener {
                showTrackPicker(C.TRACK_TYPE_AUDIO, "Audio", allowOff = false)
            }
            findViewById<View>(R.id.btn_subs).setOnClickListener { showSubtitlesMenu() }
            // Setup order matters. setupMediaSession attaches a listener to the player, so it must
            // run after the player is built. setupCast needs the lock and PiP views to already be
            // wired.
            setupPip()
            setupGestures()
            btnLock = findViewById(R.id.btn_lock)
            btnLock.setOnClickListener { toggleLock() }
            setupMediaSession()
            setupCast()
    }

    // --- Google Cast -------------------------------------------------

    private fun setupCast() {
        // Assigned before any early return, so the lateinit field is set before a cast session
        // callback can touch it.
        castIndicator = findViewById(R.id.cast_indicator)
        val btnCast = findViewById<MediaRouteButton>(R.id.btn_cast)
        // If the shared CastContext cannot be obtained, any exception hides the button and leaves
        // castPlayer null.
        val context = try {
            CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            // Cast no disponible: el botón simplemente no aparece
            btnCast.visibility = View.GONE
            return
        }
        CastButtonFactory.setUpMediaRouteButton(this, btnCast)
        // Starting and ending a Cast session each trigger a full handoff between the two players.
        castPlayer = CastPlayer(context).also {
            it.setSessionAvailabilityListener(object : SessionAvailabilityListener {
                override fun onCastSessionAvailable() = switchToCast()
                override fun onCastSessionUnavailable() = switchToLocal()
            })
        }
    }

    /** Pasa la reproducción al Chromecast conservando la posición actual. */
    private fun switchToCast() {
        val cast = castPlayer ?: return
        val local = player ?: return
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        // Read before the pause below, so it reflects whether local playback was actually running.
        wasPlayingBeforeCast = local.isPlaying
        val pos = local.currentPosition
        local.pause()
        // The MIME type is picked by a case-insensitive substring match on the URL. A path
        // containing ".MKV" becomes Matroska, one containing ".m3u8" becomes HLS, and everything
        // else is declared as MP4.
        val mime = when {
            url.contains(".mkv", true) -> MimeTypes.VIDEO_MATROSKA
            url.contains(".m3u8", true) -> MimeTypes.APPLICATION_M3U8
            else -> MimeTypes.VIDEO_MP4
        }
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mime)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name))
                    .build()
            )
            .build()
        // The cast item starts at the local position, in milliseconds.
        cast.setMediaItem(item, pos)
        cast.prepare()
        cast.playWhenReady = wasPlayingBeforeCast
        isCasting = true
        // The local player is only paused, never released, so switchToLocal can seek it and
        // resume.
        playerView.player = cast
        findViewById<View>(R.id.btn_pip).visibility = View.GONE
        castIndicator.visibility = View.VISIBLE
        castIndicator.text = "📡 Transmitiendo…"
    }

    /**
     * Runs when the Cast session ends. It moves playback back onto the paused local ExoPlayer.
     */
    private fun switchToLocal() {
        val local = player ?: return
        val cast = castPlayer
        // The cast position wins when it is positive. A zero or missing cast position falls back
        // to where the local player was paused.
        val pos = cast?.currentPosition?.takeIf { it > 0 } ?: local.currentPosition
        isCasting = false
        playerView.player = local
        castIndicator.visibility = View.GONE
        if (supportsPip) findViewById<View>(R.id.btn_pip).visibility = View.VISIBLE
        local.seekTo(pos)
        // Resumes only if the local player was playing when casting began, whatever the cast state
        // was at the end.
        if (wasPlayingBeforeCast) local.play()
    }

    // --- MediaSession + notificación de reproducción -------------------

    private fun setupMediaSession() {
        val session = MediaSessionCompat(this, "PlayerActivity").apply {
            // Every session command acts on the local ExoPlayer, even while casting.
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { player?.play() }
                override fun onPause() { player?.pause() }
                override fun onSeekTo(pos: Long) { player?.seekTo(pos) }
                // Stop only pauses, so the media item stays prepared and keeps its position.
                override fun onStop() { player?.pause() }
            })
            isActive = true
        }
        mediaSession = session
        // Every play/pause change and every playback state change republishes the session state,
        // the metadata and the notification.
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { updateMediaSession() }
            override fun onPlaybackStateChanged(playbackState: Int) { updateMediaSession() }
        })
        // Publishes an initial state and notification before the first listener event arrives.
        updateMediaSession()
    }

    private fun updateMediaSession() {
        val p = player ?: return
        val session = mediaSession ?: return
        // Only two states are reported. Buffering, idle and ended all appear as paused.
        val state = if (p.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .setState(state, p.currentPosition, 1f)
                .build()
        )
        // Before the duration is known, p.duration is C.TIME_UNSET, which is negative, so it is
        // clamped to 0.
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, p.duration.coerceAtLeast(0))
                .build()
        )
        // Reposted on every update. Using the same NOTIF_ID replaces the previous notification
        // instead of adding a new one.
        showPlaybackNotification(session, p.isPlaying)
    }

    private fun showPlaybackNotification(session: MediaSessionCompat, playing: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // The channel lookup makes the creation step run only on the first notification after
            // install or after the channel was deleted.
            if (nm.getNotificationChannel(NOTIF_CHANNEL_ID) == null) {
                // Android 8+: se crea el canal si aún no existe
                nm.createNotificationChannel(
                    NotificationChannel(
                        NOTIF_CHANNEL_ID,
                        "Reproducción",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
        // The single action's icon and label follow the current state. Its intent delivers a
        // MEDIA_BUTTON broadcast carrying the play/pause key.
        val playPause = NotificationCompat.Action(
            if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (playing) "Pausar" else "Reproducir",
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                this, PlaybackStateCompat.ACTION_PLAY_PAUSE
            )
        )
        // setOngoing(playing) makes the notification non-dismissable while playing and swipeable
        // while paused. setOnlyAlertOnce keeps reposts silent. Compact view index 0 is the
        // play/pause action.
        val notif = NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(playPause)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0)
            )
            .build()
        try {
            NotificationManagerCompat.from(this).notify(NOTIF_ID, notif)
        } catch (e: SecurityException) {
            // Sin permiso de notificaciones: se ignora.
        }
    }

    // Botón de auriculares o play/pause: alterna la reproducción local
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returns true for these two keys even when there is no player, so they never reach super.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // While casting the key toggles the cast session, otherwise the local player.
            val p: Player? = if (isCasting) castPlayer else player
            // isPlaying is false while buffering with playWhenReady set, so a key press during
            // buffering calls play instead of pause.
            if (p != null) if (p.isPlaying) p.pause() else p.play()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // --- Bloqueo de pantalla ------------------------------------------

    private fun toggleLock() {
        isLocked = !isLocked
        // Turning useController off hides the controller and stops it from appearing, which also
        // stops the visibility listener from showing extraControls.
        playerView.useController = !isLocked
        // Unlocking does not show the extras. They come back through the controller visibility
        // listener the next time the controls appear.
        if (isLocked) extraControls.visibility = View.GONE
        btnLock.text = if (isLocked) "🔒" else "🔓"
        // A locked screen shows the button at full opacity. An unlocked screen shows it dimmed to
        // 55%.
        btnLock.alpha = if (isLocked) 1f else 0.55f
        val msg = if (isLocked) "Pantalla bloqueada" else "Pantalla desbloqueada"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While locked, back only unlocks. A second back press leaves normally.
        if (isLocked) {
            toggleLock() // back desbloquea en vez de salir del reproductor
            return
        }
        super.onBackPressed()
    }

    // --- Picture-in-Picture -------------------------------------------

    private fun setupPip() {
        val btnPip = findViewById<View>(R.id.btn_pip)
        // Without PiP support the button keeps the visibility from the layout and gets no click
        // listener.
        if (!supportsPip) return
        btnPip.visibility = View.VISIBLE
        btnPip.setOnClickListener { enterPip() }
    }

    private fun enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val vs = player?.videoSize
        // For example, 1920x800 gives 2.4, which is clamped to 239/100. 1920x1080 passes through
        // as 1920/1080. An unknown size of 0x0, as before the first frame, falls back to 16:9.
        val ratio = if (vs != null && vs.width > 0 && vs.height > 0) {
            val r = vs.width.toFloat() / vs.height
            // PIP acota el aspect ratio a 1:2.39..2.39:1
            when {
                r > 2.39f -> Rational(239, 100)
                r < 1f / 2.39f -> Rational(100, 239)
                else -> Rational(vs.width, vs.height)
            }
        } else Rational(16, 9)
        try {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(ratio).build()
            )
        } catch (e: Exception) {
            // Si el sistema rechaza PIP, se ignora
        }
    }

    // Salir a Home con el video sonando => PIP automático (API 26+)
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Automatic PiP requires a playing local player. While casting the local player is paused,
        // so leaving the app does not enter PiP.
        if (supportsPip && player?.isPlaying == true) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPiP: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig)
        // The controller is disabled while in PiP, because the small window cannot use it.
        playerView.useController = !isInPiP
        // Entering PiP hides the extras. Leaving PiP keeps whatever visibility they had.
        extraControls.visibility = if (isInPiP) View.GONE else extraControls.visibility
        // Leaving PiP while stopped means the PiP window was closed; onStop let it play on for
        // that window, so it is paused here as onStop would have.
        if (!isInPiP && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) player?.pause()
    }

    // --- Gestos: brillo (izq) y volumen (der) -------------------------

    private fun setupGestures() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        gestureIndicator = findViewById(R.id.gesture_indicator)
        // onDown must return true so the detector keeps tracking the gesture and can later confirm
        // a single tap.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            // A tap is confirmed only after the double-tap timeout, so it does not fire in the
            // middle of a drag.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                playerView.showController()
                return true
            }
        })
        val overlay = findViewById<View>(R.id.gesture_overlay)
        // 16 dp is converted with the screen density. For example, at density 2.75 it becomes 44
        // px.
        val edgePx = dp(16) // umbral de arrastre antes de elegir brillo o volumen
        overlay.setOnTouchListener { v, event ->
            if (isLocked) return@setOnTouchListener true // bloqueado: se ignoran los gestos
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Controles visibles => esta interacción es para usar los controles
                consumingGesture = !playerView.isControllerFullyVisible
                dragStartY = event.y
                dragMode = 0
            }
            if (!consumingGesture) return@setOnTouchListener false

            // Only gestures that started with the controls hidden reach the detector, so a tap
            // here shows the controls.
            gestureDetector.onTouchEvent(event) // tap => mostrar controles
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // A positive dy means the finger moved up from the start point.
                    val dy = dragStartY - event.y
                    // The mode is fixed once vertical travel exceeds edgePx. The left half of the
                    // overlay picks brightness and the right half picks volume.
                    if (dragMode == 0 && kotlin.math.abs(dy) > edgePx) {
                        dragMode = if (event.x < v.width / 2f) 1 else 2
                        dragStartY = event.y
                        if (dragMode == 1) dragStartBrightness = currentBrightness()
                        else dragStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                    // While dragMode is 0, small moves change nothing.
                    when (dragMode) {
                        1 -> applyBrightnessDrag(dragStartY - event.y, v.height)
                        2 -> applyVolumeDrag(dragStartY - event.y, v.height)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragMode = 0
                    gestureIndicator.visibility = View.GONE
                }
            }
            true
        }
    }

    private fun currentBrightness(): Float {
        val b = window.attributes.screenBrightness
        // screenBrightness is negative when the window follows the system brightness. Any value
        // outside 0..1 starts the drag from 0.5.
        return if (b in 0f..1f) b else 0.5f // fuera de rango: sin brillo propio de la ventana
    }

    private fun applyBrightnessDrag(deltaPx: Float, height: Int) {
        // A swipe over the full overlay height covers the full range. For example, at height 2000,
        // a 500 px upward swipe from 0.5 gives 0.75. The lower bound is 0.01.
        val b = (dragStartBrightness + deltaPx / height).coerceIn(0.01f, 1f)
        // The attributes are assigned back to the window, because the new brightness takes effect
        // only then.
        window.attributes = window.attributes.apply { screenBrightness = b }
        gestureIndicator.visibility = View.VISIBLE
        gestureIndicator.text = "🔆 ${(b * 100).toInt()}%"
    }

    private fun applyVolumeDrag(deltaPx: Float, height: Int) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A full-height swipe spans max steps. For example, with max 15, start 7 and 1000 px up on
        // a 2000 px overlay: 7 + 7.5 = 14.5, truncated to 14. A drag worth less than one step
        // changes nothing.
        val v = (dragStartVolume + deltaPx / height * max).toInt().coerceIn(0, max)
        // Flag 0 sets the volume without showing the system volume panel, since gestureIndicator
        // shows the level instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
        gestureIndicator.visibility = View.VISIBLE
        // max is checked to avoid dividing by zero. For example, v 14 of max 15 shows 93%.
        gestureIndicator.text = "🔊 ${if (max > 0) v * 100 / max else 0}%"
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // --- Modo de pantalla (relación de aspecto) -------------------------

    private fun cycleResizeMode() {
        // Wraps 2 back to 0, so the three modes repeat in order.
        resizeIndex = (resizeIndex + 1) % resizeModes.size
        val (mode, label) = resizeModes[resizeIndex]
        playerView.resizeMode = mode
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show()
    }

    // --- Selector de pistas (audio / subtítulos empotrados) -------------

    private fun showTrackPicker(trackType: Int, title: String, allowOff: Boolean) {
        val p = player ?: return
        // Lista plana de (grupo, índice de pista) para todas las pistas de ese tipo
        val tracks = mutableListOf<Pair<TrackGroup, Int>>()
        // Unsupported tracks are skipped. A position in tracks therefore need not match the
        // track's index inside its group.
        for (group in p.currentTracks.groups) {
            if (group.type != trackType) continue
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) tracks.add(group.mediaTrackGroup to i)
            }
        }
        if (tracks.isEmpty()) {
            Toast.makeText(this, "No hay pistas disponibles.", Toast.LENGTH_SHORT).show()
            return
        }
        val labelFn = if (trackType == C.TRACK_TYPE_AUDIO) TrackLabels::audio else TrackLabels::subtitle
        // Each label is built from the track's Format and its position in the flat list.
        val labels = tracks.mapIndexed { idx, (group, i) -> labelFn(group.getFormat(i), idx) }.toMutableList()
        // With allowOff, "off" takes slot 0 and every track moves down by one. The click handler
        // subtracts one to map back.
        if (allowOff) labels.add(0, "Desactivados")

        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels.toTypedArray()) { _, which ->
                val params = p.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(trackType)
                if (allowOff && which == 0) {
                    // "Off" disables the whole track type instead of overriding a single track.
                    p.trackSelectionParameters = params.setTrackTypeDisabled(trackType, true).build()
                } else {
                    val idx = if (allowOff) which - 1 else which
                    val (group, trackIdx) = tracks[idx]
                    p.trackSelectionParameters = params
                        .setTrackTypeDisabled(trackType, false)
                        .setOverrideForType(TrackSelectionOverride(group, trackIdx))
                        .build()
                }
            }
            .show()
    }

    /**
     * Menú de subtítulos: embebidos del stream + búsqueda en línea cuando
     * hay un título disponible.
     */
    private fun showSubtitlesMenu() {
        val p = player ?: return
        val embedded = mutableListOf<Pair<TrackGroup, Int>>()
        for (group in p.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                if (group.isTrackSupported(i)) embedded.add(group.mediaTrackGroup to i)
            }
        }
        // A blank title counts as missing, which hides the search entry.
        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }

        // Layout: "off" at index 0, the embedded tracks at 1..n, and the search entry at n+1 when
        // a title exists.
        val options = mutableListOf("Desactivados")
        options += embedded.mapIndexed { idx, (group, i) ->
            TrackLabels.subtitle(group.getFormat(i), idx)
        }
        // For example, two embedded tracks make the size 3 before search is added, so searchIdx is
        // 3. Without a title it is null and never equals a clicked index.
        val searchIdx = options.size.takeIf { title != null }
        if (title != null) options += "Buscar en OpenSubtitles…"

        AlertDialog.Builder(this)
            .setTitle("Subtítulos")
            .setItems(options.toTypedArray()) { _, which ->
                when {
                    which == 0 -> {
                        val pp = p.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        p.trackSelectionParameters = pp.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    }
                    // title is non-null whenever this branch matches, because searchIdx is set
                    // only when a title exists.
                    which == searchIdx -> searchOnlineSubtitles(title!!)
                    else -> {
                        // which is at least 1 here, and which - 1 maps it back to the embedded
                        // list.
                        val (group, i) = embedded[which - 1]
                        val pp = p.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        p.trackSelectionParameters = pp
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(group, i))
                            .build()
                    }
                }
            }
            .show()
    }

    private fun searchOnlineSubtitles(title: String) {
        Toast.makeText(this, "Buscando subtítulos…", Toast.LENGTH_SHORT).show()
        val type = intent.getStringExtra(EXTRA_TYPE)
        val tmdb = intent.getStringExtra(EXTRA_TMDB_ID)
        // Season and episode stay null unless the extra is present, so 0 is used only when it was
        // sent explicitly.
        val episode = if (intent.hasExtra(EXTRA_EPISODE_NUM)) intent.getIntExtra(EXTRA_EPISODE_NUM, 0) else null
        val season = if (intent.hasExtra(EXTRA_SEASON)) intent.getIntExtra(EXTRA_SEASON, 0) else null
        // The search runs off the main thread. The results are shown through runOnUiThread.
        Thread {
            // Only series searches pass the season and episode.
            val results = if (type == "series") {
                SubDLApi.search(title, null, null, tmdb, season, episode)
            } else {
                SubDLApi.search(title, null, tmdb)
            }
            runOnUiThread {
                if (results.isEmpty()) {
                    Toast.makeText(this, "No se encontraron subtítulos para \"$title\".", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                AlertDialog.Builder(this)
                    .setTitle("Resultados")
                    .setItems(results.map { it.label }.toTypedArray()) { _, which ->
                        downloadAndAttachSubtitle(results[which], season, episode)
                    }
                    .show()
            }
        }.start()
    }

    /** Descarga el subtítulo elegido en segundo plano y lo adjunta al stream. */
    private fun downloadAndAttachSubtitle(result: SubDLApi.Result, season: Int?, episode: Int?) {
        Toast.makeText(this, "Descargando…", Toast.LENGTH_SHORT).show()
        Thread {
            // A null result means the download failed, and the UI thread shows an error toast.
            val srt = SubDLApi.download(result.url, season, episode)
            runOnUiThread {
                if (srt == null) {
                    Toast.makeText(this, "No se pudo descargar el subtítulo.", Toast.LENGTH_SHORT).show()
                } else {
                    attachExternalSubtitle(srt, result.label)
                }
            }
        }.start()
    }

    /** Escribe el SRT a cache y recarga el stream con este subtítulo, preservando posición. */
    private fun attachExternalSubtitle(srtContent: String, label: String) {
        val p = player ?: return
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        // The timestamp gives each download a new file in cacheDir.
        val srtFile = File(cacheDir, "subtitle_${System.currentTimeMillis()}.srt")
        srtFile.writeText(srtContent)

        // The language is fixed to "es". The default selection flag lets the player pick this
        // track automatically.
        val subConfig = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(srtFile))
            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
            .setLanguage("es")
            .setLabel(label)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

        // The new item has the original URL and only this subtitle, so any subtitle attached
        // earlier is dropped.
        val item = MediaItem.Builder()
            .setUri(url)
            .setSubtitleConfigurations(listOf(subConfig))
            .build()
        // Position and playWhenReady are read before the item is replaced. setMediaItem then
        // restarts from that position.
        val pos = p.currentPosition
        val wasPlaying = p.playWhenReady
        // "Desactivados" may have turned text tracks off; the loaded subtitle turns them on again.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        p.setMediaItem(item, pos)
        p.playWhenReady = wasPlaying
        // Preparing again is needed because setMediaItem replaces the loaded item.
        p.prepare()
        Toast.makeText(this, "Subtítulo cargado: $label", Toast.LENGTH_SHORT).show()
    }

    // --- Progreso ------------------------------------------------------

    private fun saveProgress(p: ExoPlayer) {
        // Every one of these extras is required. If any is missing, no history entry is saved or
        // removed.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: return
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: return
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        val duration = p.duration
        // An unknown duration, C.TIME_UNSET, is negative, so nothing is written until the duration
        // is known.
        if (duration <= 0) return
        // Without a value from CredentialStore nothing is saved. Its first element is stored as
        // the username.
        val cred = CredentialStore.get(this)?.first ?: return
        // While casting, the local player stays where casting began; the cast session has the
        // position.
        val pos = castPlayer?.takeIf { isCasting }?.currentPosition ?: p.currentPosition
        // A position under 10 s or at 95% or more removes the entry. For example, with a duration
        // of 3,600,000 ms, any position from 3,420,000 counts as finished.
        if (pos < 10_000 || pos >= duration * 0.95) {
            WatchHistory.remove(this, cred, type, itemId)
            return
        }
        WatchHistory.save(
            this,
            WatchHistory.Entry(
                username = cred,
                type = type,
                itemId = itemId,
                title = title,
                posterUrl = intent.getStringExtra(EXTRA_POSTER),
                streamUrl = url,
                positionMs = pos,
                durationMs = duration,
                updatedAt = System.currentTimeMillis(),
                seriesId = intent.getStringExtra(EXTRA_SERIES_ID),
                seriesName = intent.getStringExtra(EXTRA_SERIES_NAME),
                season = if (intent.hasExtra(EXTRA_SEASON)) intent.getIntExtra(EXTRA_SEASON, 0) else null
            )
        )
    }

    override fun onPause() {
        super.onPause()
        // Progress is written on every pause, which includes the step before onStop pauses the
        // player.
        player?.let { saveProgress(it) }
    }

    // Android 7+: en multiventana el video sigue visible, así que no se pausa el reproductor
    override fun onStop() {
        super.onStop()
        // In multi-window mode the activity stops while still on screen, so the player keeps
        // playing. Otherwise it is paused where it is; onDestroy releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) return
        // Pausing keeps the position, and the next onPause saves that same position again.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the value reported in onCreate.
        ConnectionReporter.setWatching(this, "")
        // Cleared only while it still points at this instance, since a newer PlayerActivity may
        // already have replaced it.
        if (openPlayer?.get() === this) openPlayer = null
        player?.release()
        player = null
        mediaSession?.release()
        mediaSession = null
        // Removes the playback notification, since the session it pointed to has been released
        // above.
        NotificationManagerCompat.from(this).cancel(NOTIF_ID)
        // The listener is detached before release, so no handoff callback reaches this activity
        // after release.
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
        castPlayer = null
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_RESUME_MS = "resume_ms"
        const val EXTRA_TYPE = "type"
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_POSTER = "poster"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SEASON = "season"
        const val EXTRA_EPISODE_NUM = "episode_num"
        const val EXTRA_TMDB_ID = "tmdb_id"
        private const val NOTIF_CHANNEL_ID = "playback"
        private const val NOTIF_ID = 1902

        /** El reproductor abierto, sin retenerlo; null si no hay ninguno. */
        private var openPlayer: WeakReference<PlayerActivity>? = null
    }

    /** Receptor MEDIA_BUTTON (notificación, auriculares): la tecla va al reproductor abierto, si lo hay. */
    class MediaButtons : BroadcastReceiver() {
        /**
         * getParcelableExtra with only a key is deprecated on newer API levels.
         */
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            val key = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
            // Only key-down events are forwarded. onKeyDown acts on the headset hook and
            // play/pause keys and passes other keys to super. With no open player, the key is
            // dropped.
            if (key.action == KeyEvent.ACTION_DOWN) openPlayer?.get()?.onKeyDown(key.keyCode, key)
        }
    }
}
