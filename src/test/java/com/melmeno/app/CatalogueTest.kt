/*
 * Checks the catalogue screens against the shared StubServer: loading and its cache, the home
 * screen's cards and rows, category lists and grids, and the movie, series and episode detail
 * screens, by what they display and which intents they start. Tests sign in and load through
 * AppTest, then pick items straight out of ContentStore, which LoadingActivity filled. Watch
 * history, the last channel, PINs and downloads are written directly before a screen is launched
 * or resumed. Rows are read through itemView, which binds a fresh holder outside the list's
 * layout, while tap dispatches real touches and so needs a laid-out view.
 */
package com.melmeno.app

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.databinding.ActivityEpisodeDetailBinding
import com.melmeno.app.databinding.ActivityHomeBinding
import com.melmeno.app.databinding.ActivityLoadingBinding
import com.melmeno.app.databinding.ActivityMovieDetailBinding
import com.melmeno.app.databinding.ActivitySeriesDetailBinding
import com.melmeno.app.databinding.ActivityVodCategoriesBinding
import com.melmeno.app.databinding.ActivityVodGridBinding
import com.melmeno.app.net.PanelApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CatalogueTest : AppTest() {

    /**
     * first throws if no item has that id, and !! fails if the type was never loaded, so a missing
     * catalogue entry stops the test here.
     */
    private fun item(type: PanelApi.ContentType, id: String) = ContentStore.items[type]!!.first { it.id == id }

    private fun name(row: View) = row.findViewById<TextView>(R.id.name).text.toString()

    /** A finger's tap in the middle of [v], dispatched as the screen would dispatch it. */
    private fun tap(v: View) {
        // A view that was never laid out has zero size, so this check fails at once rather than
        // dispatching a touch at its corner.
        assertTrue(v.width > 0 && v.height > 0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share down time 0 and event time 50 at the view's centre; idling the
            // main looper afterwards runs the click that the up event posts.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 50, action, v.width / 2f, v.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loadingDownloadsEverythingThenUsesTheCacheUnlessForced() {
        signIn()
        // Clearing the log after signIn leaves only LoadingActivity's requests to count.
        server.clearLog()
        val first = launch<LoadingActivity>().get()
        val b = ActivityLoadingBinding.bind(root(first))
        waitForStart(first, HomeActivity::class.java)
        assertEquals("100%", b.percent.text.toString())
        assertEquals(listOf("201", "202", "203"), ContentStore.items[PanelApi.ContentType.VOD]!!.map { it.id })
        assertEquals(2, ContentStore.categories[PanelApi.ContentType.LIVE]!!.size)
        assertEquals("Active", ContentStore.accountInfo!!.status)
        // A full load is expected to make seven player_api requests.
        assertEquals(7, server.requests("/player_api.php").size)

        server.clearLog()
        // Only ContentStore is emptied, so the second load must refill it from the cache while
        // making no requests at all.
        ContentStore.items = emptyMap()
        waitForStart(launch<LoadingActivity>().get(), HomeActivity::class.java)
        assertTrue(server.requests("/player_api.php").isEmpty())
        assertEquals(3, ContentStore.items[PanelApi.ContentType.VOD]!!.size)

        // EXTRA_FORCE skips the cache and repeats all seven requests.
        waitForStart(launch<LoadingActivity>(Intent().putExtra(LoadingActivity.EXTRA_FORCE, true)).get(), HomeActivity::class.java)
        assertEquals(7, server.requests("/player_api.php").size)
    }

    @Test
    fun homeShowsSubscriptionClockWeatherAndLatestMovies() {
        signInAndLoad()
        val controller = launch<HomeActivity>()
        val b = ActivityHomeBinding.bind(root(controller.get()))
        assertEquals("demo", b.subUsername.text.toString())
        assertEquals("· Active", b.subStatus.text.toString())
        assertEquals("1 / 2 conexiones", b.subConnections.text.toString())
        // The expiry is formatted from seconds times 1000 in the default locale, the same way the
        // screen's text is expected to be.
        val expiry = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(1893456000L * 1000))
        assertEquals("Vence: $expiry", b.subExpiry.text.toString())
        // The MAC is derived by DeviceInfo.macFromId from the ANDROID_ID that AppTest sets before
        // each test.
        assertEquals("MAC " + DeviceInfo.macFromId("a1b2c3d4e5f60789"), b.subMac.text.toString())
        assertTrue(b.clock.text.matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(b.date.text.isNotBlank())
        // Weather arrives from a background thread, so the test polls until the text appears.
        waitFor("weather") { b.weatherTemp.text.toString() == "⛅ 19°C" }
        assertEquals(3, b.rowLatest.adapter!!.itemCount)
        val poster = itemView(b.rowLatest, 0)
        assertEquals("El Viaje", name(poster))
        waitFor("poster image") { poster.findViewById<ImageView>(R.id.poster).drawable != null }
        assertEquals("TV en vivo", b.liveTitle.text.toString())
        assertEquals(View.GONE, b.liveBadge.visibility)
        // Nothing has been watched yet, so the live badge and the continue section stay hidden.
        assertEquals(View.GONE, b.continueSection.visibility)

        // Back from Live TV, where a channel was played: the card names it.
        controller.pause().stop()
        LastChannel.save(ctx, item(PanelApi.ContentType.LIVE, "102"))
        controller.restart().resume()
        assertEquals("Canal Mundo", b.liveTitle.text.toString())
    }

    @Test
    fun homeLiveCardContinueWatchingAndNavigation() {
        signInAndLoad()
        LastChannel.save(ctx, item(PanelApi.ContentType.LIVE, "102"))
        for (i in 1..3) {
            // Three movies are saved at 20 of 60 seconds with timestamps 101 to 103, then a series
            // episode with timestamp 200, the newest.
            WatchHistory.save(ctx, WatchHistory.Entry("demo", "vod", "20$i", "Peli $i", null, "u$i", 20_000, 60_000, 100L + i))
        }
        WatchHistory.save(ctx, WatchHistory.Entry("demo", "series", "3021", "La Casa · S2E1", null, "u", 20_000, 60_000, 200L,
            seriesId = "301", seriesName = "La Casa", season = 2))
        val controller = launch<HomeActivity>()
        val home = controller.get()
        val b = ActivityHomeBinding.bind(root(home))
        assertEquals("Canal Mundo", b.liveTitle.text.toString())
        assertEquals(View.VISIBLE, b.liveBadge.visibility)
        // Showing the last channel's preview sends Canal Mundo as the watched title in a
        // connection report.
        waitFor("preview reported") { server.requests("/roku_connection.php").any { it.params()["watching"] == "Canal Mundo" } }

        // Four entries were saved, yet the row is expected to hold three, led by the series
        // episode.
        assertEquals(3, b.rowContinue.adapter!!.itemCount)
        val newest = itemView(b.rowContinue, 0)
        assertEquals("La Casa · S2E1", name(newest))
        newest.performClick()
        val series = nextStarted(home)!!
        assertEquals(SeriesDetailActivity::class.java.name, series.component!!.className)
        // The series entry opens SeriesDetailActivity at the season stored in it, 2.
        assertEquals(2, series.getIntExtra("initial_season", -1))
        itemView(b.rowContinue, 1).performClick()
        // Row 1 is a movie, whose intent resumes at its saved 20_000 ms.
        assertEquals(20_000L, nextStarted(home)!!.getLongExtra("resume_ms", 0))

        // The live card is checked with a real touch, the other cards with performClick.
        tap(b.liveCard)
        assertEquals(LiveTvActivity::class.java.name, nextStarted(home)!!.component!!.className)
        b.cardLive.performClick()
        assertEquals(LiveTvActivity::class.java.name, nextStarted(home)!!.component!!.className)
        b.cardVod.performClick()
        assertEquals("VOD", nextStarted(home)!!.getStringExtra("type"))
        b.cardSeries.performClick()
        assertEquals("SERIES", nextStarted(home)!!.getStringExtra("type"))
        b.navSettings.performClick()
        // Item 0 of the settings dialog opens parental control.
        clickDialogItem(dialog(), 0)
        assertEquals(ParentalControlActivity::class.java.name, nextStarted(home)!!.component!!.className)
        b.navReload.performClick()
        assertTrue(nextStarted(home)!!.getBooleanExtra(LoadingActivity.EXTRA_FORCE, false))
        b.navSwitch.performClick()
        assertEquals(AccountSwitcherActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun homeDownloadsDialogPlaysAndDeletes() {
        signInAndLoad()
        val url = PanelApi.vodStreamUrl(CredentialStore.getServer(ctx)!!, "demo", "demo123", "201", "mp4")
        Downloads.start(ctx, "demo", "vod", "201", "El Viaje", null, url, "mp4")
        // The finished download is what the downloads dialog is expected to list.
        runStartedDownload()
        val home = launch<HomeActivity>().get()
        ActivityHomeBinding.bind(root(home)).navDownloads.performClick()
        val list = dialog().findViewById<RecyclerView>(R.id.list)!!
        assertEquals(1, list.adapter!!.itemCount)
        itemView(list, 0).performClick()
        // Playing from the dialog uses the local file, not the stream.
        assertTrue(nextStarted(home)!!.getStringExtra("url")!!.startsWith("file:"))

        // Each click builds a new dialog, and dialog() now returns the second one for the delete
        // path.
        ActivityHomeBinding.bind(root(home)).navDownloads.performClick()
        val again = dialog().findViewById<RecyclerView>(R.id.list)!!
        itemView(again, 0).performLongClick()
        pressPositive(dialog())
        assertNull(Downloads.find(ctx, "demo", "vod", "201"))
    }

    @Test
    fun categoriesShowTheChosenCategorysPosters() {
        signInAndLoad()
        val screen = launch<VodCategoriesActivity>(Intent().putExtra("type", "VOD")).get()
        val b = ActivityVodCategoriesBinding.bind(root(screen))
        assertEquals("Películas", b.title.text.toString())
        assertEquals(2, b.categoryList.adapter!!.itemCount)
        // The screen opens on the first category, Acción, with its two posters.
        assertEquals("Acción", b.gridTitle.text.toString())
        assertEquals(2, b.contentGrid.adapter!!.itemCount)
        itemView(b.categoryList, 1).performClick()
        assertEquals("Drama", b.gridTitle.text.toString())
        assertEquals(1, b.contentGrid.adapter!!.itemCount)
        itemView(b.contentGrid, 0).performClick()
        val detail = nextStarted(screen)!!
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        // Drama's single poster is item 203, passed to the detail screen as its id.
        assertEquals("203", detail.getStringExtra("id"))
    }

    @Test
    fun aLockedFirstCategoryOpensOnlyThroughThePin() {
        signInAndLoad()
        ParentalControl.setPin(ctx, "demo", "4321")
        ParentalControl.setLocked(ctx, "demo", PanelApi.ContentType.VOD, "10", true)
        ParentalControl.setLocked(ctx, "demo", PanelApi.ContentType.SERIES, "20", true)
        val b = ActivityVodCategoriesBinding.bind(root(launch<VodCategoriesActivity>(Intent().putExtra("type", "VOD")).get()))
        // With Acción locked the screen opens on the first unlocked category, Drama.
        assertEquals("Drama", b.gridTitle.text.toString())
        val accion = itemView(b.categoryList, 0)
        assertEquals(View.VISIBLE, accion.findViewById<View>(R.id.lock).visibility)
        accion.performClick()
        answerDialog(dialog(), "4321")
        assertEquals("Acción", b.gridTitle.text.toString())
        assertEquals(2, b.contentGrid.adapter!!.itemCount)
        val series = ActivityVodCategoriesBinding.bind(root(launch<VodCategoriesActivity>(Intent().putExtra("type", "SERIES")).get()))
        // The series type's only category, 20, is locked, so no grid adapter is set at all.
        assertNull(series.contentGrid.adapter)
    }

    @Test
    fun gridShowsOneCategoryAndOpensSeries() {
        signInAndLoad()
        val screen = launch<VodGridActivity>(Intent().putExtra(VodGridActivity.EXTRA_TYPE, "SERIES")
            .putExtra(VodGridActivity.EXTRA_CATEGORY_ID, "20").putExtra(VodGridActivity.EXTRA_CATEGORY_NAME, "Suspenso")).get()
        val b = ActivityVodGridBinding.bind(root(screen))
        assertEquals("Suspenso", b.title.text.toString())
        assertEquals(1, b.grid.adapter!!.itemCount)
        // The lone Suspenso poster opens the series detail screen.
        itemView(b.grid, 0).performClick()
        assertEquals(SeriesDetailActivity::class.java.name, nextStarted(screen)!!.component!!.className)
    }

    @Test
    fun movieDetailShowsInfoPlaysContinuesAndDownloads() {
        signInAndLoad()
        // startedBy captures the intent that MovieDetailActivity.start builds, so the screen gets
        // the same extras a real caller would pass.
        val intent = startedBy { MovieDetailActivity.start(it, item(PanelApi.ContentType.VOD, "201")) }
        val controller = launch<MovieDetailActivity>(intent)
        val screen = controller.get()
        val b = ActivityMovieDetailBinding.bind(root(screen))
        // Details load off the main thread; the loading view hides once they are bound.
        waitFor("info") { b.loading.visibility == View.GONE }
        assertEquals("2019 • Aventura • 01:40:00", b.meta.text.toString())
        // The rating is compared with starText's own output for 8.9, not a fixed string.
        assertEquals(MovieDetailActivity.starText(8.9), b.rating.text.toString())
        assertEquals("Un viaje sin retorno.", b.plot.text.toString())
        assertEquals("Director: Ana Pérez\nReparto: Luis Gómez, Marta Ruiz", b.cast.text.toString())
        b.btnTrailer.performClick()
        assertEquals("https://www.youtube.com/watch?v=tr201", nextStarted(screen)!!.dataString)

        b.btnPlay.performClick()
        val play = nextStarted(screen)!!
        // The play URL is the server base followed by movie, user, password, id and extension.
        assertEquals(server.baseUrl() + "/b/movie/demo/demo123/201.mp4", play.getStringExtra("url"))
        assertEquals("550", play.getStringExtra("tmdb_id"))
        // With no saved history the movie starts at 0.
        assertEquals(0L, play.getLongExtra("resume_ms", -1))

        WatchHistory.save(ctx, WatchHistory.Entry("demo", "vod", "201", "El Viaje", null, "u", 30_000, 60_000, 1))
        // Pausing and resuming makes the screen read the saved history, so play now resumes at
        // 30_000 ms while restart still starts at 0.
        controller.pause().resume()
        assertEquals("▶  Continuar", b.btnPlay.text.toString())
        b.btnPlay.performClick()
        assertEquals(30_000L, nextStarted(screen)!!.getLongExtra("resume_ms", 0))
        b.btnRestart.performClick()
        assertEquals(0L, nextStarted(screen)!!.getLongExtra("resume_ms", -1))

        b.btnDownload.performClick()
        assertEquals("Descargando…", toast())
        runStartedDownload()
        b.btnPlay.performClick()
        // Once the download has finished, play uses the local file.
        assertTrue(nextStarted(screen)!!.getStringExtra("url")!!.startsWith("file:"))
    }

    @Test
    fun seriesDetailFiltersBySeasonDownloadsAndOpensEpisodes() {
        signInAndLoad()
        // Episode 3011 is saved 30 s into 60, so its row in the list shows a progress bar.
        WatchHistory.save(ctx, WatchHistory.Entry("demo", "series", "3011", "La Casa · S1E1", null, "u", 30_000, 60_000, 1, "301", "La Casa", 1))
        val intent = startedBy { SeriesDetailActivity.start(it, item(PanelApi.ContentType.SERIES, "301")) }
        val screen = launch<SeriesDetailActivity>(intent).get()
        val b = ActivitySeriesDetailBinding.bind(root(screen))
        waitFor("series info") { b.loading.visibility == View.GONE }
        assertEquals("2020 • Suspenso", b.meta.text.toString())
        // Two seasons give two tabs, and the list starts on the first season's two episodes.
        assertEquals(2, b.seasonTabs.childCount)
        assertEquals(2, b.episodeList.adapter!!.itemCount)
        assertEquals(View.VISIBLE, itemView(b.episodeList, 0).findViewById<View>(R.id.progress).visibility)

        b.seasonTabs.getChildAt(1).performClick()
        assertEquals(1, b.episodeList.adapter!!.itemCount)
        assertEquals("El regreso", itemView(b.episodeList, 0).findViewById<TextView>(R.id.title).text.toString())
        // Back on season 1, row 1 is episode 3012.
        b.seasonTabs.getChildAt(0).performClick()

        itemView(b.episodeList, 1).findViewById<View>(R.id.download_btn).performClick()
        assertEquals("Descargando…", toast())
        // The service intent carries the series stream URL for 3012.
        assertEquals(server.baseUrl() + "/b/series/demo/demo123/3012.mp4",
            shadowOf(ctx as android.app.Application).nextStartedService.getStringExtra("url"))
        // The download entry keeps the episode's season, 1.
        assertEquals(1, Downloads.find(ctx, "demo", "series", "3012")!!.season)

        // With room for one row, the 1.5 s poll of the running download keeps the list on row 2, focused.
        b.episodeList.layoutParams.height = 40
        b.episodeList.requestLayout()
        b.episodeList.scrollToPosition(1)
        // Advancing lets the shrunken list lay out, so the holder for position 1 exists before it
        // is focused.
        advance(100)
        b.episodeList.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        // 1_600 ms passes just beyond one 1.5 s poll.
        advance(1_600)
        assertEquals(1, (b.episodeList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(1, b.episodeList.getChildAdapterPosition(b.episodeList.focusedChild))

        itemView(b.episodeList, 0).performClick()
        val episode = nextStarted(screen)!!
        assertEquals("3011", episode.getStringExtra("episode_id"))
        // The episode intent carries its own id and the series' TMDB id from the series info.
        assertEquals("1399", episode.getStringExtra("series_tmdb_id"))
    }

    @Test
    fun continueWatchingOpensTheSeriesAtItsSeason() {
        signInAndLoad()
        val entry = WatchHistory.Entry("demo", "series", "3021", "La Casa · S2E1", null, "u", 30_000, 60_000, 1, "301", "La Casa", 2)
        // startAtEpisode opens at the entry's season, 2, whose single episode is El regreso.
        val intent = startedBy { SeriesDetailActivity.startAtEpisode(it, entry) }
        val b = ActivitySeriesDetailBinding.bind(root(launch<SeriesDetailActivity>(intent).get()))
        waitFor("series info") { b.loading.visibility == View.GONE }
        assertEquals(1, b.episodeList.adapter!!.itemCount)
        assertEquals("El regreso", itemView(b.episodeList, 0).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun episodeDetailPlaysAndDownloadsThatEpisode() {
        signInAndLoad()
        // The series info is fetched directly to get an episode object; episodes[1] is looked up
        // with a nullable get, and its first entry is the one the screen labels as season 1,
        // episode 1.
        val info = PanelApi.getSeriesInfo(CredentialStore.getServer(ctx)!!, "demo", "demo123", "301")!!
        val intent = startedBy { EpisodeDetailActivity.start(it, "301", "La Casa", null, info.tmdbId, info.episodes[1]!![0]) }
        val screen = launch<EpisodeDetailActivity>(intent).get()
        val b = ActivityEpisodeDetailBinding.bind(root(screen))
        assertEquals("Piloto", b.title.text.toString())
        assertEquals("Temporada 1 • Episodio 1 • 00:45:00", b.meta.text.toString())
        b.btnPlay.performClick()
        val play = nextStarted(screen)!!
        assertEquals(server.baseUrl() + "/b/series/demo/demo123/3011.mp4", play.getStringExtra("url"))
        // The player title joins the series name with the season and episode numbers.
        assertEquals("La Casa · S1E1", play.getStringExtra("title"))
        assertEquals(1, play.getIntExtra("episode_num", 0))
        assertEquals("1399", play.getStringExtra("tmdb_id"))
        b.btnDownload.performClick()
        assertNotNull(Downloads.find(ctx, "demo", "series", "3011"))
    }
}
