/*
 * Checks helpers the screens use and the rules of storage and the panel client. It covers the hero
 * list adapter, image loading and its cache, episode order, star and expiry text, and the MAC
 * derived from a device id. It also covers track labels, watch history, saved accounts, the
 * content cache, download bookkeeping and panel answers. Most tests call a singleton or static
 * helper directly and assert on its return value or on the files it leaves in ctx.filesDir. Two
 * tests change fields by name through readField to mimic a restart or an empty memo.
 */
package com.melmeno.app

import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.net.EpisodeNumComparator
import com.melmeno.app.net.PanelApi
import com.melmeno.app.net.expiryText
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Public parts with no caller yet, and the rules the jobs rest on. */
class PartsTest : AppTest() {

    @Test
    fun heroAdapterShowsTheItemUnderItsLabel() {
        // Collects each item passed to the click callback, so the click can be checked.
        val picked = mutableListOf<PanelApi.ContentItem>()
        val item = PanelApi.ContentItem("201", "El Viaje", server.baseUrl() + "/img/201.png", "10")
        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = HeroAdapter(listOf(item), "Estreno") { picked += it }
        }
        // itemView gives the bound row at position 0. It shows the item name and the label given
        // to the adapter, and clicking it passes back that same item.
        val row = itemView(list, 0)
        assertEquals("El Viaje", row.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Estreno", row.findViewById<TextView>(R.id.category).text.toString())
        row.performClick()
        assertEquals(listOf(item), picked)
    }

    @Test
    fun imageLoaderCachesAndNeverLetsALateAnswerOverwriteARebind() {
        val url = server.baseUrl() + "/img/loader-first.png"
        val first = ImageView(ctx)
        ImageLoader.load(first, url)
        waitFor("image") { first.drawable != null }
        // A kept answer shows at once, with no new request.
        val again = ImageView(ctx)
        ImageLoader.load(again, url)
        assertTrue(again.drawable != null)
        assertEquals(1, server.requests("/img/loader-first.png").size)

        // The view is bound to a late URL and then at once to null. When the late image arrives,
        // it must not land on the view.
        val rebound = ImageView(ctx)
        ImageLoader.load(rebound, server.baseUrl() + "/img/loader-late.png")
        ImageLoader.load(rebound, null)
        waitFor("late image fetched") { server.requests("/img/loader-late.png").isNotEmpty() }
        // The sleep and the trivially true wait give the late answer time to come back and be
        // handled before the view is checked.
        Thread.sleep(500)
        waitFor("late answer handled") { true }
        assertNull(rebound.drawable)
    }

    @Test
    fun episodeComparatorOrdersByNumber() {
        // Only the episode number differs between the entries.
        fun ep(n: Int) = PanelApi.Episode("e$n", 1, n, "", "", "mp4")
        // The order is numeric: as strings "10" would sort before "2", so 10, 1, 2 must come out
        // as 1, 2, 10.
        assertEquals(listOf(1, 2, 10), listOf(ep(10), ep(1), ep(2)).sortedWith(EpisodeNumComparator()).map { it.episodeNum })
    }

    @Test
    fun startAutoplayPlaysOnceTheInfoArrives() {
        signInAndLoad()
        // startedBy hands the helper a context and returns the intent it started. The first VOD
        // item loaded by signInAndLoad is used.
        val intent = startedBy { MovieDetailActivity.startAutoplay(it, ContentStore.items[PanelApi.ContentType.VOD]!!.first()) }
        val screen = launch<MovieDetailActivity>(intent).get()
        // With autoplay, the detail screen opens the player by itself once the movie info is
        // loaded, using the item's .mp4 stream.
        assertTrue(waitForStart(screen, PlayerActivity::class.java).getStringExtra("url")!!.endsWith("/201.mp4"))
    }

    @Test
    fun starTextRoundsHalfScoresAndClamps() {
        // The expectations put the step from four to five stars between 8.9 and 9.0. 12.0 still
        // gets five stars, while the number keeps its value with one decimal, and a null score
        // gives an empty string.
        assertEquals("★★★★☆  8.9", MovieDetailActivity.starText(8.9))
        assertEquals("★★★★★  9.0", MovieDetailActivity.starText(9.0))
        assertEquals("★★★★★  12.0", MovieDetailActivity.starText(12.0))
        assertEquals("", MovieDetailActivity.starText(null))
    }

    @Test
    fun macFromIdIsUnicastLocallyAdministeredAndStable() {
        // The result must be six upper-case hex pairs joined by colons.
        val mac = DeviceInfo.macFromId("a1b2c3d4e5f60789")
        assertTrue(mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        val first = mac.substring(0, 2).toInt(16)
        // In the first octet, bit 0 clear means unicast and bit 1 set means locally administered,
        // so the two low bits must read 0x02.
        assertEquals(0x02, first and 0x03)
        // The same id gives the same address and a one-character change gives another. An empty id
        // gives an empty string.
        assertEquals(mac, DeviceInfo.macFromId("a1b2c3d4e5f60789"))
        assertFalse(mac == DeviceInfo.macFromId("a1b2c3d4e5f6078a"))
        assertEquals("", DeviceInfo.macFromId(""))
    }

    @Test
    fun trackLabelsNameCodecChannelsAndBitrate() {
        val audio = Format.Builder().setLanguage("es").setSampleMimeType(MimeTypes.AUDIO_E_AC3)
            .setChannelCount(6).setAverageBitrate(384_000).build()
        // Six channels read as 5.1 and 384000 bit/s as 384 kbps; the language is upper-cased.
        assertEquals("ES · E-AC3 · 5.1 · 384 kbps", TrackLabels.audio(audio, 0))
        // With no language, the label starts with "Pista" and the 1-based track number, so index 1
        // gives 2. Two channels read "Estéreo", and no bitrate adds no part.
        assertEquals("Pista 2 · AAC · Estéreo", TrackLabels.audio(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setChannelCount(2).build(), 1))
        // A subtitle with a label uses it, and SubRip is named SRT.
        assertEquals("Forzados · SRT", TrackLabels.subtitle(Format.Builder().setLabel("Forzados").setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build(), 0))
    }

    @Test
    fun expiryTextFormatsSecondsAndTreatsMagicValuesAsUnlimited() {
        // The expiry is in seconds, so it is multiplied by 1000 for Date. The date is formatted in
        // the default locale, so the expectation matches the host's.
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(1893456000L * 1000))
        assertEquals("Vence $date", PanelApi.AccountInfo("Active", 1893456000L, 0, 1).expiryText())
        // Both zero and 4102444801 count as no expiry.
        assertEquals("Sin vencimiento", PanelApi.AccountInfo("Active", 0, 0, 1).expiryText())
        assertEquals("Sin vencimiento", PanelApi.AccountInfo("Active", 4102444801L, 0, 1).expiryText())
    }

    @Test
    fun watchHistoryReplacesCapsAtFifteenAndListsNewestFirst() {
        // Only user, item id and updatedAt vary; the other fields stay fixed.
        fun entry(id: String, at: Long, user: String = "demo") = WatchHistory.Entry(user, "vod", id, id, null, "u", 1, 2, at)
        WatchHistory.save(ctx, entry("x", 5))
        // Saving the same item again replaces the entry, so one entry remains, with the newer time
        // 50.
        WatchHistory.save(ctx, entry("x", 50))
        assertEquals(listOf(50L), WatchHistory.list(ctx, "demo").map { it.updatedAt })
        // Odd i goes to demo (8 entries) and even i to otro (7). With x that makes 16 entries, and
        // the cap of 15 drops the oldest, x at 50, though demo alone holds 9. The cap therefore
        // counts all users together.
        for (i in 1..15) WatchHistory.save(ctx, entry("m$i", 100L + i, if (i % 2 == 0) "otro" else "demo"))
        assertNull(WatchHistory.find(ctx, "demo", "vod", "x"))
        assertEquals(7, WatchHistory.list(ctx, "otro").size)
        // Newest first by updatedAt: m15 (115), m13 (113), m11 (111).
        assertEquals(listOf("m15", "m13", "m11"), WatchHistory.list(ctx, "demo").take(3).map { it.itemId })
    }

    @Test
    fun credentialStoreKeepsOneEntryPerAccountAndSwitchesServers() {
        CredentialStore.save(ctx, "ana", "1")
        // saveServer attaches the server to the account signed in at that moment, ana.
        CredentialStore.saveServer(ctx, "http://s1")
        CredentialStore.logout(ctx)
        CredentialStore.save(ctx, "luis", "2")
        CredentialStore.save(ctx, "ana", "3")
        CredentialStore.saveServer(ctx, "http://s1")
        // There is one entry per username. Ana appears once, after luis, with her newest password
        // "3". Luis has no server because none was saved while he was signed in.
        assertEquals(listOf("luis" to null, "ana" to "http://s1"),
            CredentialStore.listAccounts(ctx).map { it.username to it.server })
        assertEquals("3", CredentialStore.listAccounts(ctx).last().password)

        // switchTo restores both the credentials and the stored server of the named account. It
        // returns false for a name that isn't saved.
        assertTrue(CredentialStore.switchTo(ctx, "luis"))
        assertEquals("luis" to "2", CredentialStore.get(ctx))
        assertNull(CredentialStore.getServer(ctx))
        assertTrue(CredentialStore.switchTo(ctx, "ana"))
        assertEquals("http://s1", CredentialStore.getServer(ctx))
        assertFalse(CredentialStore.switchTo(ctx, "nadie"))

        // Removing an account that isn't current leaves the session alone. Removing the current
        // one signs out, and with no accounts left the list is empty.
        CredentialStore.removeAccount(ctx, "luis")
        assertEquals("ana", CredentialStore.get(ctx)!!.first)
        CredentialStore.removeAccount(ctx, "ana")
        assertNull(CredentialStore.get(ctx))
        assertTrue(CredentialStore.listAccounts(ctx).isEmpty())
    }

    @Test
    fun contentCacheFreshnessBadFileAndAccountMigration() {
        val info = PanelApi.AccountInfo("Active", 1893456000L, 1, 2)
        val cats = mapOf(PanelApi.ContentType.LIVE to listOf(PanelApi.Category("1", "Noticias", 3)))
        // A cache saved just now counts as fresh. Once the file's modified time is set 9 hours
        // back it no longer does, so freshness follows the file's age.
        ContentCache.save(ctx, "ana", cats, emptyMap(), info)
        assertTrue(ContentCache.isFresh(ctx, "ana"))
        assertEquals(cats[PanelApi.ContentType.LIVE], ContentCache.load(ctx, "ana")!!.categories[PanelApi.ContentType.LIVE])
        // Cache files are named from the username's hashCode: content_cache_ for the full data and
        // account_ for the account info alone.
        val file = File(ctx.filesDir, "content_cache_${"ana".hashCode()}.json")
        file.setLastModified(System.currentTimeMillis() - 9 * 3600_000L)
        assertFalse(ContentCache.isFresh(ctx, "ana"))

        // The light account file is gone and the memo empty: the full cache still answers, and is copied.
        File(ctx.filesDir, "account_${"ana".hashCode()}.json").delete()
        (readField(ContentCache, "accountMemo") as MutableMap<*, *>).clear()
        assertEquals(info, ContentCache.loadAccountInfo(ctx, "ana"))
        assertTrue(File(ctx.filesDir, "account_${"ana".hashCode()}.json").exists())

        // A file that isn't valid JSON makes load return null rather than throw.
        file.writeText("{no es json")
        assertNull(ContentCache.load(ctx, "ana"))
        // A cache saved without account info gives null from loadAccountInfo.
        ContentCache.save(ctx, "luis", emptyMap(), emptyMap(), null)
        assertNull(ContentCache.loadAccountInfo(ctx, "luis"))
    }

    @Test
    fun downloadsRefreshDropsEntriesWithoutAWorker() {
        // start accepts the entry and returns true. refresh keeps it listed as downloading while
        // its key is among activeKeys.
        assertTrue(Downloads.start(ctx, "demo", "vod", "9", "X", null, "http://127.0.0.1:1/x.mp4", "mp4"))
        Downloads.refresh(ctx)
        assertEquals(1, Downloads.downloading(ctx, "demo").size)
        // After a restart no worker is alive for it.
        (readField(Downloads, "activeKeys") as MutableSet<*>).clear()
        Downloads.refresh(ctx)
        assertTrue(Downloads.downloading(ctx, "demo").isEmpty())
    }

    @Test
    fun panelAnswersSuccessFailureAndMissingServer() {
        // Otro's server is the panel's first one, /a.
        val servers = PanelApi.login("otro", "otro456")
        assertEquals(server.baseUrl() + "/a", servers.serverUrl)
        assertEquals("Usuario o contraseña incorrectos.", PanelApi.login("viejo", "viejo789").message)
        val info = PanelApi.getVodInfo(servers.serverUrl!!, "otro", "otro456", "201")!!
        assertEquals("550", info.tmdbId)
        assertEquals("mp4", info.containerExtension)
        // An unknown id gives null, not an exception.
        assertNull(PanelApi.getVodInfo(servers.serverUrl!!, "otro", "otro456", "999"))
        val series = PanelApi.getSeriesInfo(servers.serverUrl!!, "otro", "otro456", "301")!!
        assertEquals("1399", series.tmdbId)
        // Season 1 holds episodes 3011 and 3012, in that order.
        assertEquals(listOf("3011", "3012"), series.episodes[1]!!.map { it.id })
        assertEquals(listOf(7, 9), PanelApi.getDemoServices()!!.map { it.id })
        // A wrong password gives an empty category list rather than an error.
        assertTrue(PanelApi.getCategories(servers.serverUrl!!, "otro", "mala", PanelApi.ContentType.LIVE).isEmpty())
        // The report is refused with an empty device id and accepted with one.
        assertFalse(PanelApi.reportConnection("update", "", null, null, null, ""))
        assertTrue(PanelApi.reportConnection("update", "dev", null, null, 0, ""))
        assertEquals(PanelApi.QrStatus.Invalid, PanelApi.qrStatus("NOPE"))

        // The system property points the panel at a loopback address the test treats as
        // unreachable. The finally block restores the test server as app host, so later tests
        // reach the panel again.
        System.setProperty("melmeno.panel", "http://127.0.0.1:1")
        try {
            // With no panel, the panel's own calls fail with their messages.
            assertEquals("No se pudo contactar el panel.", PanelApi.login("otro", "otro456").message)
        } finally {
            server.useAsAppHosts()
        }
    }
}
