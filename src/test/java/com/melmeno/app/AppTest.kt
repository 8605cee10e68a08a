package com.melmeno.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.melmeno.app.net.PanelApi
import com.melmeno.stubs.FakeAndroidKeyStore
import com.melmeno.stubs.StubServer
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shared set-up: the stand-ins in stubs/, a fresh app state, and ways to drive the screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        FakeAndroidKeyStore.install()
        server = StubServer.shared()
        server.useAsAppHosts()
        server.allowTrials(false)
        server.clearLog()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        // The app's singletons outlive one test; a new device starts without them.
        resetField(CredentialStore, "cachedPrefs", null)
        ContentStore.items = emptyMap()
        ContentStore.categories = emptyMap()
        ContentStore.accountInfo = null
        (readField(ContentCache, "accountMemo") as MutableMap<*, *>).clear()
        resetField(Weather, "cached", null)
        resetField(ConnectionReporter, "lastScreen", null)
        // media3 keeps the decoders it found; a test may give the device one (ShadowMediaCodecList).
        MediaCodecUtil.clearDecoderInfoCache()
    }

    fun readField(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun resetField(owner: Any, name: String, value: Any?) {
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
    }

    /** Runs the main looper until [done] holds, while the app's IO threads work. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(15)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** What the panel was last told is watched, once every queued report has been sent. */
    fun lastWatching(): String? {
        (readField(ConnectionReporter, "executor") as ExecutorService).submit {}.get()
        return server.requests("/roku_connection.php").lastOrNull()?.params()?.get("watching")
    }

    inline fun <reified T : Activity> launch(intent: Intent = Intent()): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent.setClass(ctx, T::class.java)).setup()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun waitForStart(activity: Activity, target: Class<*>): Intent {
        var found: Intent? = null
        waitFor("start of ${target.simpleName}") {
            val next = nextStarted(activity)
            if (next != null && next.component?.className == target.name) found = next
            found != null
        }
        return found!!
    }

    /** The layout root an activity set as its content, for re-binding its views in a test. */
    fun root(activity: Activity): View =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun clickDialogItem(dialog: AlertDialog, index: Int) {
        dialog.listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogItems(dialog: AlertDialog): List<String> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    fun pressPositive(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What [start] asks an activity to start, as a screen of the app would call it. */
    fun startedBy(start: (Activity) -> Unit): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        return nextStarted(host)!!
    }

    /** Types into the dialog's text field and presses its positive button. */
    fun answerDialog(dialog: AlertDialog, text: String) {
        findEditText(dialog.window!!.decorView)!!.setText(text)
        pressPositive(dialog)
    }

    private fun findEditText(v: View): EditText? {
        if (v is EditText) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findEditText(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The row the adapter builds for [position], as the list would show it. */
    fun itemView(list: RecyclerView, position: Int): View {
        val adapter = list.adapter!!
        @Suppress("UNCHECKED_CAST")
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = a.createViewHolder(list, a.getItemViewType(position))
        a.bindViewHolder(holder, position)
        return holder.itemView
    }

    /** Runs the DownloadWorkerService that the app last started, until the download ends. */
    fun runStartedDownload() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(DownloadWorkerService::class.java, intent).create().get()
        service.onStartCommand(intent, 0, 1)
        val key = intent.getStringExtra("type") + ":" + intent.getStringExtra("item_id")
        val active = readField(Downloads, "activeKeys") as Set<*>
        waitFor("download end") {
            key !in active && Downloads.find(ctx, intent.getStringExtra("user")!!, intent.getStringExtra("type")!!,
                intent.getStringExtra("item_id")!!)?.status != "downloading"
        }
    }

    /** Logs in on the stand-in the way LoginActivity stores a session. */
    fun signIn(user: String = "demo", pass: String = "demo123") {
        val result = PanelApi.login(user, pass)
        assertTrue(result.message, result.ok)
        CredentialStore.save(ctx, user, pass)
        CredentialStore.saveServer(ctx, result.serverUrl!!)
    }

    /** Signs in and lets LoadingActivity fill ContentStore and the cache, as after a login. */
    fun signInAndLoad(user: String = "demo", pass: String = "demo123") {
        signIn(user, pass)
        val loading = launch<LoadingActivity>().get()
        waitForStart(loading, HomeActivity::class.java)
    }
}
