/*
 * Plays the sample media through the app's player and Live TV screens and checks what they keep
 * and report. Tests sign in and launch PlayerActivity or LiveTvActivity through an
 * ActivityController. They drive its lifecycle by hand (pause, stop, restart, destroy,
 * picture-in-picture changes) to check saved progress, notification and headset control, and
 * subtitles from the server. They also check channel favourites and settings, and the "watching"
 * report read back through lastWatching. player() needs the screen's PlayerView, and movieIntent()
 * needs a signed-in session, because the stream URL is built from CredentialStore's server.
 */
package com.melmeno.app

import android.app.Activity
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.melmeno.app.databinding.ActivityLiveTvBinding
import com.melmeno.app.net.PanelApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

class PlaybackTest : AppTest() {

    /**
     * Reads the player from the screen's PlayerView; the cast requires it to be an ExoPlayer.
     */
    private fun player(activity: Activity) =
        activity.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer

    /**
     * The URL comes from CredentialStore.getServer, so signIn must run first or the !! throws.
     * resumeMs sets where play starts, and tmdb_id feeds the subtitle search.
     */
    private fun movieIntent(resumeMs: Long = 0) = Intent()
        .putExtra("url", PanelApi.vodStreamUrl(CredentialStore.getServer(ctx)!!, "demo", "demo123", "201", "mp4"))
        .putExtra("type", "vod").putExtra("item_id", "201").putExtra("title", "El Viaje")
        .putExtra("resume_ms", resumeMs).putExtra("tmdb_id", "550")

    /** Opens the player and waits until it knows the sample's length. */
    private fun openPlayer(intent: Intent): ActivityController<PlayerActivity> {
        val controller = launch<PlayerActivity>(intent)
        waitFor("media prepared") { player(controller.get()).duration > 0 }
        return controller
    }

    @Test
    fun playerResumesAndSavesProgressOnPause() {
        signIn()
        val controller = openPlayer(movieIntent(resumeMs = 20_000))
        val p = player(controller.get())
        // The sample lasts 60 s, and the start must lie within 5 s of the 20 s resume point.
        assertEquals(60_000.0, p.duration.toDouble(), 100.0)
        assertEquals(20_000.0, p.currentPosition.toDouble(), 5_000.0)
        waitFor("watching report") { server.requests("/roku_connection.php").any { it.params()["watching"] == "El Viaje" } }
        // Pausing writes the position to WatchHistory under the movie's id, with the stream URL
        // that carries the credentials in its path.
        controller.pause()
        val saved = WatchHistory.find(ctx, "demo", "vod", "201")!!
        assertEquals(20_000.0, saved.positionMs.toDouble(), 5_000.0)
        assertTrue(saved.streamUrl.endsWith("/movie/demo/demo123/201.mp4"))

        // Left with the Home key and opened again: play goes on from the same point.
        controller.stop().restart().resume()
        // The headset key is pressed on the restarted activity. The position must then match the
        // saved one within 1 s, tighter than the 5 s margin above.
        val a = controller.get()
        a.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(p.playWhenReady)
        assertEquals(Player.STATE_READY, p.playbackState)
        assertEquals(saved.positionMs.toDouble(), p.currentPosition.toDouble(), 1_000.0)
    }

    @Test
    fun progressUnderTenSecondsOrPastNinetyFivePercentIsDropped() {
        signIn()
        val controller = openPlayer(movieIntent())
        val p = player(controller.get())
        // Here pause() then resume() on the controller is what saves progress; 30 s of 60 s is
        // kept.
        p.seekTo(30_000); controller.pause().resume()
        assertNotNull(WatchHistory.find(ctx, "demo", "vod", "201"))
        // 5 s is under the 10 s floor, and the existing entry is removed, not just left as it was.
        p.seekTo(5_000); controller.pause().resume()
        assertNull(WatchHistory.find(ctx, "demo", "vod", "201"))
        p.seekTo(30_000); controller.pause().resume()
        // 58 s of 60 s is about 96.7%, past 95%, so the entry is removed again.
        p.seekTo(58_000); controller.pause().resume()
        assertNull(WatchHistory.find(ctx, "demo", "vod", "201"))
    }

    @Test
    fun playerControlsAspectLockHeadsetNotificationAndGestures() {
        signIn()
        // Reporting the picture-in-picture feature is what makes the PiP button visible.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val controller = openPlayer(movieIntent())
        val a = controller.get()
        val view = a.findViewById<PlayerView>(R.id.player_view)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_pip).visibility)
        // No Google Play services on this host: Cast can't start, so its button hides.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_cast).visibility)
        // One click switches the view to zoom mode and announces "Llenar pantalla".
        a.findViewById<View>(R.id.btn_aspect).performClick()
        assertEquals("Llenar pantalla", toast())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)

        val p = player(a)
        p.pause()
        // The headset hook key toggles playback: after a pause, it resumes.
        a.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        assertTrue(p.playWhenReady)

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Playback posts exactly one notification, titled with the movie title.
        assertEquals("El Viaje", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        p.pause()
        // The first notification action's PendingIntent resumes the paused player once a second
        // has passed.
        shadowOf(nm).allNotifications.single().actions[0].actionIntent.send()
        advance(1_000)
        assertTrue(p.playWhenReady)

        // Locking turns off the controller. The back key then unlocks instead of leaving, so the
        // activity stays open.
        a.findViewById<View>(R.id.btn_lock).performClick()
        assertEquals("Pantalla bloqueada", toast())
        assertFalse(view.useController)
        a.onBackPressed()
        assertTrue(view.useController)
        assertFalse(a.isFinishing)

        view.hideController()
        val overlay = a.findViewById<View>(R.id.gesture_overlay)
        // The overlay is laid out at 1000×1000 px so touch positions have a frame. A drag up from
        // y 800 to 500 at x 100, on the left side, must set window brightness to 0.7 and show "🔆
        // 70%".
        overlay.layout(0, 0, 1000, 1000)
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 800f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100f, 700f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100f, 500f, 0))
        assertEquals(0.7f, a.window.attributes.screenBrightness, 0.01f)
        assertEquals("🔆 70%", a.findViewById<TextView>(R.id.gesture_indicator).text.toString())

        // In PiP (multi-window on a device) it plays on while stopped; closing the PiP window pauses it.
        a.findViewById<View>(R.id.btn_pip).performClick()
        shadowOf(a).setInMultiWindowMode(true)
        controller.pause().stop()
        assertTrue(p.playWhenReady)
        a.onPictureInPictureModeChanged(false, a.resources.configuration)
        assertFalse(p.playWhenReady)

        // A headset key once the player has closed reaches the app's receiver and does nothing.
        controller.destroy()
        ctx.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(ctx.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        // No assertion follows: a second of time lets the broadcast be handled, and the test fails
        // only if that throws.
        advance(1_000)
    }

    /**
     * Opens the subtitle menu, checks its two entries and picks search. The wait ends when a
     * different dialog shows or a "No se encontraron" toast appears. It returns that toast, or the
     * result names joined by "|".
     */
    private fun searchSubtitles(a: Activity): String {
        a.findViewById<View>(R.id.btn_subs).performClick()
        val menu = dialog()
        assertEquals(listOf("Desactivados", "Buscar en OpenSubtitles…"), dialogItems(menu))
        clickDialogItem(menu, 1)
        // The identity check (!==) tells the results dialog apart from the menu.
        waitFor("results") { dialog() !== menu || toast()?.startsWith("No se encontraron") == true }
        return if (dialog() === menu) toast()!! else dialogItems(dialog()).joinToString("|")
    }

    /**
     * The media item must carry exactly one subtitle configuration. Its URI points at a local
     * file, whose text is returned.
     */
    private fun attachedSubtitle(p: ExoPlayer): String {
        val config = p.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        return File(config.uri.path!!).readText()
    }

    @Test
    fun onlineSubtitlesForAMovieAreFoundAndAttached() {
        signIn()
        val a = openPlayer(movieIntent()).get()
        a.findViewById<View>(R.id.btn_subs).performClick()
        // Entry 0, "Desactivados", turns text tracks off through the track selection parameters.
        clickDialogItem(dialog(), 0)
        assertTrue(C.TRACK_TYPE_TEXT in player(a).trackSelectionParameters.disabledTrackTypes)
        assertEquals("El.Viaje.2019.1080p.WEB (subs_es)", searchSubtitles(a))
        // The search sends the tmdb_id taken from the intent.
        assertEquals("550", server.requests("/subtitles").last().params()["tmdb_id"])
        // Picking the single result loads it, attaches it to the media item as a local file and
        // selects a text track.
        clickDialogItem(dialog(), 0)
        waitFor("subtitle loaded") { toast() == "Subtítulo cargado: El.Viaje.2019.1080p.WEB (subs_es)" }
        assertTrue(attachedSubtitle(player(a)).contains("Hola desde El Viaje"))
        waitFor("subtitle selected") { player(a).currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT) }
    }

    @Test
    fun onlineSubtitlesForAnEpisodeAttachThatEpisodesFile() {
        signIn()
        // For an episode, the intent adds the season and episode number, and the attached file is
        // that episode's.
        val intent = Intent()
            .putExtra("url", PanelApi.seriesStreamUrl(CredentialStore.getServer(ctx)!!, "demo", "demo123", "3012", "mp4"))
            .putExtra("type", "series").putExtra("item_id", "3012").putExtra("title", "La Casa · S1E2")
            .putExtra("season", 1).putExtra("episode_num", 2).putExtra("tmdb_id", "1399")
        val a = openPlayer(intent).get()
        searchSubtitles(a)
        clickDialogItem(dialog(), 0)
        waitFor("subtitle loaded") { toast()?.startsWith("Subtítulo cargado") == true }
        assertTrue(attachedSubtitle(player(a)).contains("Abajo en el sótano"))

        // Without a tmdb_id, the search for "Nada" finds nothing, and the quoted title appears in
        // the toast.
        val none = openPlayer(movieIntent().putExtra("title", "Nada").apply { removeExtra("tmdb_id") }).get()
        assertEquals("No se encontraron subtítulos para \"Nada\".", searchSubtitles(none))
    }

    @Test
    fun liveTvPlaysChannelsKeepsFavouritesAndSettings() {
        signInAndLoad()
        val controller = launch<LiveTvActivity>()
        val a = controller.get()
        val b = ActivityLiveTvBinding.bind(root(a))
        // The list first shows 2 categories. Clicking one replaces them with its channels, also 2
        // here, under a header with a back arrow.
        assertEquals(2, b.channelList.adapter!!.itemCount)
        itemView(b.channelList, 0).performClick()
        assertEquals("←  Noticias", b.listHeader.text.toString())
        assertEquals(2, b.channelList.adapter!!.itemCount)

        val row = itemView(b.channelList, 0)
        waitFor("channel logo") { row.findViewById<ImageView>(R.id.logo).drawable != null }
        // Playing a channel stores it as LastChannel and plays its live URL on demo's server, /b.
        row.performClick()
        assertEquals("101", LastChannel.get(ctx)!!.id)
        val live = b.previewPlayer.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals(PanelApi.liveStreamUrl(server.baseUrl() + "/b", "demo", "demo123", "101"), live)
        waitFor("watching report") { server.requests("/roku_connection.php").any { it.params()["watching"] == "Noticias 24" } }

        // The star in row 1 marks channel 102 as a favourite of demo, and the favourites tab then
        // lists just that channel.
        itemView(b.channelList, 1).findViewById<View>(R.id.fav).performClick()
        assertEquals(setOf("102"), FavoriteChannels.list(ctx, "demo"))
        b.tabFavorites.performClick()
        assertEquals(1, b.channelList.adapter!!.itemCount)

        // With the panels closed a while, the remote's first press on the video reaches the screen.
        for ((key, panel) in listOf(KeyEvent.KEYCODE_DPAD_RIGHT to b.overlayPanel, KeyEvent.KEYCODE_DPAD_DOWN to b.settingsPanel)) {
            // BACK closes the overlay. After 6 s, with focus on the video, RIGHT opens the overlay
            // panel and DOWN opens the settings panel.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            assertEquals(View.GONE, b.overlayPanel.visibility)
            advance(6_000)
            b.previewPlayer.requestFocus()
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            assertEquals(View.VISIBLE, panel.visibility)
        }
        // Quality and night mode are saved, and after 5 s with no input the settings panel hides.
        b.qualityAlta.performClick()
        b.switchNightMode.performClick()
        assertEquals(View.VISIBLE, b.nightOverlay.visibility)
        advance(5_000)
        assertEquals(View.GONE, b.settingsPanel.visibility)
        controller.pause().stop().destroy()

        // A new Live TV screen reads back night mode and quality "alta".
        val again = ActivityLiveTvBinding.bind(root(launch<LiveTvActivity>().get()))
        assertTrue(again.switchNightMode.isChecked)
        assertEquals(View.VISIBLE, again.nightOverlay.visibility)
        assertEquals("alta", PlaybackPrefs.getQuality(ctx))
    }

    @Test
    fun closingLiveTvsPipWindowReleasesThePlayer() {
        signInAndLoad()
        val controller = launch<LiveTvActivity>()
        val a = controller.get()
        val b = ActivityLiveTvBinding.bind(root(a))
        // The first click opens the category, and the second plays its first channel.
        itemView(b.channelList, 0).performClick()
        itemView(b.channelList, 0).performClick()
        a.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        // In PiP, pause and stop leave the player playing.
        controller.pause().stop()
        val p = b.previewPlayer.player!!
        assertTrue(p.playWhenReady)
        // Android leaves PiP after stopping the activity when the user closes the PiP window.
        a.onPictureInPictureModeChanged(false, a.resources.configuration)
        // Leaving PiP after stop releases the player, so the field read by readField is null, and
        // the watching report is cleared.
        assertNull(readField(a, "player"))
        assertEquals("", lastWatching())
    }

    @Test
    fun liveTvReportsItsChannelAndKeepsItsQualityWhenTheUserComesBack() {
        // A device's H.264 decoder, so that the sample's video track counts as playable.
        val level = MediaCodecInfo.CodecProfileLevel().apply { profile = 8; level = 0x10000 }
        // The codec is registered before sign-in and before the screen is launched.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(21))
                .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080)).build()).build())
        signInAndLoad()
        val controller = launch<LiveTvActivity>()
        val b = ActivityLiveTvBinding.bind(root(controller.get()))
        // Row 0 opens the category, row 1 plays Canal Mundo, and low quality is then chosen.
        itemView(b.channelList, 0).performClick()
        itemView(b.channelList, 1).performClick()
        b.qualityBaja.performClick()
        controller.pause().stop()
        // Stopping clears the report, and coming back reports the channel again.
        assertEquals("", lastWatching())
        controller.restart().resume()
        assertEquals("Canal Mundo", lastWatching())
        // The new stream's player gets the saved quality once its tracks are known.
        val p = b.previewPlayer.player as ExoPlayer
        // The saved quality appears as a track-selection override once the new stream's tracks are
        // known.
        waitFor("the saved quality on the new stream") { p.trackSelectionParameters.overrides.isNotEmpty() }
    }

    @Test
    fun backFromLiveTvToHomeReportsThePreviewedChannel() {
        signInAndLoad()
        // Home is launched and paused, then Live TV is launched and Home stopped, as when one
        // screen opens over another.
        val home = launch<HomeActivity>().pause()
        val live = launch<LiveTvActivity>()
        home.stop()
        val b = ActivityLiveTvBinding.bind(root(live.get()))
        itemView(b.channelList, 0).performClick()
        itemView(b.channelList, 1).performClick()
        // BACK: Android resumes home before it stops Live TV.
        live.pause()
        home.restart().resume()
        // Live TV's stop and destroy run after Home has resumed, and the report must still name
        // Canal Mundo once they are done.
        live.stop().destroy()
        assertEquals("Canal Mundo", lastWatching())
    }

    @Test
    fun closingThePlayerToAScreenWithoutPreviewClearsTheReport() {
        signIn()
        // With only the player open, closing it fully leaves an empty report.
        openPlayer(movieIntent()).pause().stop().destroy()
        assertEquals("", lastWatching())
    }
}
