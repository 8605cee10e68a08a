/*
 * Drives the account switcher, parental control, downloads and connection reports through
 * Robolectric activities, using AppTest's helpers to sign in on the shared StubServer, launch
 * screens, answer dialogs and bind adapter rows. Order matters throughout: dialog() returns the
 * latest dialog, so it is read right after the action that shows one, and nextStarted consumes
 * started intents one by one in the order the screen started them.
 */
package com.melmeno.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.melmeno.app.databinding.ActivityAccountSwitcherBinding
import com.melmeno.app.databinding.ActivityHomeBinding
import com.melmeno.app.databinding.ActivityLiveTvBinding
import com.melmeno.app.databinding.ActivityLoginBinding
import com.melmeno.app.databinding.ActivityParentalControlBinding
import com.melmeno.app.databinding.ActivityVodCategoriesBinding
import com.melmeno.app.net.PanelApi
import com.melmeno.app.net.expiryText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsTest : AppTest() {

    @Test
    fun switcherListsSwitchesAddsAndRemovesAccounts() {
        // Signing in otro first and demo last leaves demo as the current session; the checks below
        // expect otro in row 0 and demo in row 1.
        signInAndLoad("otro", "otro456")
        signInAndLoad("demo", "demo123")
        val screen = launch<AccountSwitcherActivity>().get()
        val b = ActivityAccountSwitcherBinding.bind(root(screen))
        assertEquals(2, b.list.adapter!!.itemCount)
        val otro = itemView(b.list, 0)
        assertEquals("otro", otro.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("O", otro.findViewById<TextView>(R.id.initial).text.toString())
        // The expected text is built with expiryText from the same account values, so the test
        // follows whatever format expiryText produces rather than a fixed string.
        assertEquals(PanelApi.AccountInfo("Active", 1924992000L, 0, 1).expiryText(),
            otro.findViewById<TextView>(R.id.expiry).text.toString())

        b.btnAdd.performClick()
        // This consumes the intent the Add button started; launching LoginActivity with it checks
        // that add mode still shows the username field.
        val add = nextStarted(screen)!!
        assertTrue(add.getBooleanExtra(LoginActivity.EXTRA_ADD_MODE, false))
        val form = ActivityLoginBinding.bind(root(launch<LoginActivity>(add).get()))
        assertEquals(View.VISIBLE, form.username.visibility)

        // Row 1 is demo; the long click asks for confirmation, and the positive button removes it
        // from both the adapter and CredentialStore.
        itemView(b.list, 1).performLongClick()
        pressPositive(dialog())
        assertEquals(1, b.list.adapter!!.itemCount)
        assertEquals(listOf("otro"), CredentialStore.listAccounts(ctx).map { it.username })

        // Tapping the only remaining row makes otro the current account and starts
        // LoadingActivity, which is run until it starts HomeActivity so home shows otro's data.
        itemView(b.list, 0).performClick()
        assertEquals("otro", CredentialStore.get(ctx)!!.first)
        val loading = launch<LoadingActivity>(nextStarted(screen)!!).get()
        waitForStart(loading, HomeActivity::class.java)
        val home = ActivityHomeBinding.bind(root(launch<HomeActivity>().get()))
        assertEquals("otro", home.subUsername.text.toString())
    }

    @Test
    fun parentalControlLocksCategoriesBehindThePin() {
        signInAndLoad()
        val settings = launch<ParentalControlActivity>().get()
        // No PIN is saved for demo yet, so this first answer becomes the PIN that the later PIN
        // dialogs in this test are checked against: 4321 opens, 1111 does not.
        answerDialog(dialog(), "4321")
        val rows = ActivityParentalControlBinding.bind(root(settings)).container
        val labels = (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).text.toString() }
        // Row 0 changes the PIN, each content type gets a plain header row, and its categories
        // follow with the open-lock prefix; so index 2 is Noticias and index 6 is Drama.
        assertEquals(listOf("🔑  Cambiar PIN", "En vivo", "🔓  Noticias", "🔓  Deportes", "Películas", "🔓  Acción",
            "🔓  Drama", "Series", "🔓  Suspenso"), labels)
        rows.getChildAt(2).performClick()
        rows.getChildAt(6).performClick()
        assertEquals("🔒  Noticias", (rows.getChildAt(2) as TextView).text.toString())

        val live = launch<LiveTvActivity>().get()
        val lb = ActivityLiveTvBinding.bind(root(live))
        val noticias = itemView(lb.channelList, 0)
        assertEquals(View.VISIBLE, noticias.findViewById<View>(R.id.lock).visibility)
        noticias.performClick()
        answerDialog(dialog(), "1111")
        assertEquals("PIN incorrecto", toast())
        assertEquals(View.GONE, lb.listHeader.visibility)
        noticias.performClick()
        answerDialog(dialog(), "4321")
        assertEquals("←  Noticias", lb.listHeader.text.toString())

        val movies = launch<VodCategoriesActivity>(Intent().putExtra("type", "VOD")).get()
        val mb = ActivityVodCategoriesBinding.bind(root(movies))
        itemView(mb.categoryList, 1).performClick()
        // Drama is locked, so an empty answer leaves the grid on Acción, the category shown on
        // launch.
        answerDialog(dialog(), "")
        assertEquals("Acción", mb.gridTitle.text.toString())

        val again = launch<ParentalControlActivity>().get()
        answerDialog(dialog(), "4321")
        ActivityParentalControlBinding.bind(root(again)).container.getChildAt(6).performClick()
        val shown = dialog()
        itemView(mb.categoryList, 1).performClick()
        // The same dialog object before and after the tap shows no PIN dialog appeared once Drama
        // was unlocked again, and the grid switches straight to Drama.
        assertTrue(dialog() === shown)
        assertEquals("Drama", mb.gridTitle.text.toString())
    }

    @Test
    fun wrongPinClosesParentalSettings() {
        signInAndLoad()
        ParentalControl.setPin(ctx, "demo", "4321")
        val settings = launch<ParentalControlActivity>().get()
        answerDialog(dialog(), "0000")
        assertTrue(settings.isFinishing)
    }

    @Test
    fun downloadServiceFetchesFinishesFailsAndCancels() {
        signIn()
        val server = CredentialStore.getServer(ctx)!!
        assertTrue(Downloads.start(ctx, "demo", "vod", "201", "El Viaje", null,
            PanelApi.vodStreamUrl(server, "demo", "demo123", "201", "mp4"), "mp4"))
        assertEquals("downloading", Downloads.find(ctx, "demo", "vod", "201")!!.status)
        runStartedDownload()
        val done = Downloads.list(ctx, "demo").single()
        // After runStartedDownload the entry is finished and its file is 84574 bytes long, and
        // localUriFor hands back a file: URI for it.
        assertEquals(84574L, File(done.localPath).length())
        assertEquals("file", Downloads.localUriFor(ctx, "demo", "vod", "201")!!.scheme)

        // Another user's copy of the same item: removing it keeps this user's file.
        Downloads.start(ctx, "otro", "vod", "201", "El Viaje", null,
            PanelApi.vodStreamUrl(server, "demo", "demo123", "201", "mp4"), "mp4")
        // Both entries use the demo stream URL, so the two workers fetch the same item under
        // different user keys.
        runStartedDownload()
        Downloads.remove(ctx, Downloads.list(ctx, "otro").single())
        assertEquals(done, Downloads.list(ctx, "demo").single())

        // A refused stream leaves no entry and no file.
        Downloads.start(ctx, "demo", "vod", "202", "La Frontera", null,
            PanelApi.vodStreamUrl(server, "demo", "mala", "202", "mp4"), "mp4")
        runStartedDownload()
        assertNull(Downloads.find(ctx, "demo", "vod", "202"))
        assertEquals(listOf(File(done.localPath).name), File(done.localPath).parentFile!!.list()!!.toList())

        // Removed while downloading: the finished worker does not bring it back.
        Downloads.start(ctx, "demo", "vod", "203", "Silencio", null,
            PanelApi.vodStreamUrl(server, "demo", "demo123", "203", "mp4"), "mp4")
        val entry = Downloads.find(ctx, "demo", "vod", "203")!!
        // The entry is removed after start queued the service but before runStartedDownload runs
        // it.
        Downloads.remove(ctx, entry)
        runStartedDownload()
        assertNull(Downloads.find(ctx, "demo", "vod", "203"))
    }

    @Test
    fun connectionReportsWhatIsWatchedAndTheLogout() {
        signInAndLoad()
        ConnectionReporter.setWatching(ctx, "Canal X")
        // The report is sent from the reporter's own thread, so waitFor idles the main looper
        // until the server has logged it.
        waitFor("report") { server.requests("/roku_connection.php").isNotEmpty() }
        // single() also fails if signing in and loading had already sent a report of their own.
        val report = server.requests("/roku_connection.php").single().params()
        assertEquals("update", report["op"])
        assertEquals("admin", report["cliente"])
        assertEquals("a1b2c3d4e5f60789", report["device_id"])
        assertEquals("demo", report["username"])
        assertEquals("Canal X", report["watching"])
        assertEquals("1893456000", report["exp"])

        val home = launch<HomeActivity>().get()
        ActivityHomeBinding.bind(root(home)).navSettings.performClick()
        // Item 1 of the settings dialog logs out; CatalogueTest uses item 0 to open parental
        // control.
        clickDialogItem(dialog(), 1)
        waitFor("stop report") { server.requests("/roku_connection.php").any { it.params()["op"] == "stop" } }
        // last picks the stop report even if update reports were logged around it, and it must
        // still name the user who was signed in.
        assertEquals("demo", server.requests("/roku_connection.php").last { it.params()["op"] == "stop" }.params()["username"])
        assertNull(CredentialStore.get(ctx))
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }
}
