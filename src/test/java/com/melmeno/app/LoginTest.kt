/*
 * Drives the sign-in screens against the test panel server: password login, silent reuse of a
 * stored session, the password toggle, saved-account chips, free trials, activation codes and TV
 * QR pairing. Each test launches LoginActivity through loginScreen and acts on its view binding.
 * It then checks what CredentialStore holds, which toast showed and which activity was started
 * next. The QR test also plays the phone's part: scan decodes the code drawn on screen, and
 * approve posts credentials to the page it names.
 */
package com.melmeno.app

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import android.view.View
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melmeno.app.databinding.ActivityLoginBinding
import com.melmeno.app.databinding.ActivityQrPairingBinding
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    /**
     * Returns the activity with a binding over its root view, so tests can destructure it as
     * (activity, binding). The intent defaults to an empty one; a test can pass one with extras
     * such as add mode.
     */
    private fun loginScreen(intent: android.content.Intent = android.content.Intent()) =
        launch<LoginActivity>(intent).get().let { it to ActivityLoginBinding.bind(root(it)) }

    @Test
    fun loginWithPasswordSavesSessionAndOpensLoading() {
        val (login, b) = loginScreen()
        b.btnLogin.performClick()
        // With both fields empty, the click is refused before any request and shows this toast.
        assertEquals("Ingresa usuario y contraseña", toast())

        b.username.setText("demo")
        b.password.setText("mala")
        b.btnLogin.performClick()
        waitFor("error toast") { toast() == "Usuario o contraseña incorrectos." }
        // A rejected password leaves no credentials saved.
        assertNull(CredentialStore.get(ctx))

        b.password.setText("demo123")
        b.btnLogin.performClick()
        waitForStart(login, LoadingActivity::class.java)
        assertEquals("demo" to "demo123", CredentialStore.get(ctx))
        // demo lives on the panel's second server; the first refuses it.
        assertEquals(server.baseUrl() + "/b", CredentialStore.getServer(ctx))
    }

    @Test
    fun storedSessionIsCheckedSilently() {
        signIn()
        // Credentials saved by signIn make the screen check them without input and go straight to
        // LoadingActivity.
        val (login, _) = loginScreen()
        waitForStart(login, LoadingActivity::class.java)

        // A saved password that the server no longer accepts shows the form instead.
        CredentialStore.save(ctx, "demo", "cambiada")
        // The fallback is checked three ways: the username field is visible, the loading view is
        // gone and nothing is started.
        val (again, b) = loginScreen()
        waitFor("form shown") { b.username.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.loading.visibility)
        assertNull(nextStarted(again))
    }

    @Test
    fun togglePasswordShowsAndHidesIt() {
        val (_, b) = loginScreen()
        b.togglePassword.performClick()
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so other input-type
        // flags don't affect the comparison. The first click gives a visible password and the
        // second a hidden one.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, b.password.inputType and InputType.TYPE_MASK_VARIATION)
        b.togglePassword.performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, b.password.inputType and InputType.TYPE_MASK_VARIATION)
    }

    @Test
    fun savedAccountChipSwitchesAccount() {
        signIn("otro", "otro456")
        signIn("demo", "demo123")
        // Add mode lists every saved account as a chip. With two sign-ins there are two chips, and
        // child 0 is "otro", the first one saved.
        val (login, b) = loginScreen(android.content.Intent().putExtra(LoginActivity.EXTRA_ADD_MODE, true))
        assertEquals(2, b.savedAccounts.childCount)
        // Clicking the chip makes otro current with its own server, /a, and opens LoadingActivity
        // without asking for the password.
        b.savedAccounts.getChildAt(0).performClick()
        assertEquals("otro", CredentialStore.get(ctx)?.first)
        assertEquals(server.baseUrl() + "/a", CredentialStore.getServer(ctx))
        assertEquals(LoadingActivity::class.java.name, nextStarted(login)?.component?.className)
    }

    @Test
    fun freeTrialIsRefusedUnlessThePanelAllowsIt() {
        val (login, b) = loginScreen()
        b.btnDemo.performClick()
        // runCatching counts a failure to read the dialog or its items as not ready yet. The wait
        // goes on until the two-item service list shows.
        waitFor("service list") { runCatching { dialogItems(dialog()) }.getOrNull() == listOf("Prueba Básica", "Prueba Premium") }
        // Index 1 is "Prueba Premium"; while trials are off the panel refuses it and no session is
        // saved.
        clickDialogItem(dialog(), 1)
        waitFor("refusal") { toast() == "Las pruebas gratuitas no están disponibles por ahora." }
        assertNull(CredentialStore.get(ctx))

        server.allowTrials(true)
        b.btnDemo.performClick()
        // This time the wait requires the dialog to be showing and to hold two items.
        waitFor("service list") { runCatching { dialog().isShowing && dialogItems(dialog()).size == 2 }.getOrDefault(false) }
        clickDialogItem(dialog(), 1)
        waitForStart(login, LoadingActivity::class.java)
        // The second service's request carries demo_id 9, the id the panel lists second (PartsTest
        // expects ids 7 and 9). It also carries the same device id string that PartsTest feeds to
        // macFromId.
        val request = server.requests("/api2.php").last { it.params()["action"] == "autodemo" }
        assertEquals("9", request.params()["demo_id"])
        assertEquals("a1b2c3d4e5f60789", request.params()["device_id"])
        // Only the "prueba" prefix of the generated username is checked.
        assertTrue(CredentialStore.get(ctx)!!.first.startsWith("prueba"))
    }

    @Test
    fun activationCodeShowsThePanelsRefusal() {
        val (_, b) = loginScreen()
        b.btnCode.performClick()
        // The code typed into the dialog reaches the panel unchanged as the code parameter of the
        // last /api2.php request. The refusal shows as a toast, and no session is saved.
        answerDialog(dialog(), "ABC123")
        waitFor("refusal") { toast() == "El código no es válido o ya fue utilizado." }
        assertEquals("ABC123", server.requests("/api2.php").last().params()["code"])
        assertNull(CredentialStore.get(ctx))
    }

    @Test
    fun qrPairingLogsInOnceApprovedAndOffersRetryWhenExpired() {
        // With the leanback (TV) feature reported, the login screen shows the QR button.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val (login, lb) = loginScreen()
        assertEquals(View.VISIBLE, lb.btnQr.visibility)
        lb.btnQr.performClick()
        // Under Robolectric, startActivity only records the intent, so the test launches the
        // pairing screen itself next.
        assertEquals(QrPairingActivity::class.java.name, nextStarted(login)?.component?.className)

        val qr = launch<QrPairingActivity>().get()
        val b = ActivityQrPairingBinding.bind(root(qr))
        // The status starts with "Escanea" once a code is on screen.
        waitFor("QR shown") { b.status.text.startsWith("Escanea") }
        // The phone scans the code on screen and opens its page.
        val pageUrl = scan((b.qrImage.drawable as BitmapDrawable).bitmap)
        // The decoded text is the URL of the panel's pairing page, with the code as a query
        // parameter.
        assertTrue(pageUrl.startsWith(server.baseUrl() + "/qr?code="))
        approve(pageUrl, "demo", "demo123")
        // Time is moved on 3 s before the screen is expected to notice the approval, open
        // LoadingActivity and save the approved credentials.
        advance(3000)
        waitForStart(qr, LoadingActivity::class.java)
        assertEquals("demo" to "demo123", CredentialStore.get(ctx))

        // A second pairing screen covers expiry. After the server expires all QR sessions and time
        // moves on, the status reads "El código expiró." and the retry button shows. Retrying
        // brings a fresh code.
        val other = launch<QrPairingActivity>().get()
        val ob = ActivityQrPairingBinding.bind(root(other))
        waitFor("QR shown") { ob.status.text.startsWith("Escanea") }
        server.expireQrSessions()
        advance(3000)
        waitFor("expiry") { ob.btnRetry.visibility == View.VISIBLE }
        assertEquals("El código expiró.", ob.status.text.toString())
        ob.btnRetry.performClick()
        waitFor("new code") { ob.status.text.startsWith("Escanea") }
    }

    /**
     * Reads the ARGB pixels row by row (stride = width) into one array, then converts them to
     * luminance. It binarises them with HybridBinarizer and decodes with ZXing's QRCodeReader,
     * which throws if no code is found.
     */
    private fun scan(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * Posts the user name and password as form fields to the pairing page, as a phone would.
     * Reading the response completes the request, and the page must answer with "Listo".
     */
    private fun approve(pageUrl: String, user: String, pass: String) {
        val conn = URL(pageUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("username=$user&password=$pass".toByteArray()) }
        assertTrue(conn.inputStream.bufferedReader().readText().contains("Listo"))
    }
}
