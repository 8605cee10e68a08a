/*
 * Runs the login screen and sends every successful sign-in to LoadingActivity, then finishes
 * itself. On create, unless add mode is requested, credentials already in CredentialStore are
 * re-checked in the background with the form hidden, and a failure brings the form back. Manual
 * login, trial requests and activation codes each call PanelApi on the IO dispatcher. Each then
 * resumes on the main thread to re-enable its button, store credentials or show the server
 * message. Redeemed codes return credentials that go through the same attemptLogin path as typed
 * ones.
 */
package com.melmeno.app

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.melmeno.app.databinding.ActivityLoginBinding
import com.melmeno.app.net.PanelApi
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login screen.
 *
 * Access is granted via username/password. If the user already logged
 * in before, credentials are silently re-validated; on failure the form is re-shown.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private var isTv = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Has to be assigned before the setFormVisible calls below, because the QR button's
        // visibility depends on it.
        isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        // "add_mode" = user wants to add a NEW account (not just re-validate the saved one).
        val addMode = intent.getBooleanExtra(EXTRA_ADD_MODE, false)
        // Add mode ignores the stored account, so the empty form appears even when credentials
        // exist.
        val saved = if (addMode) null else CredentialStore.get(this)
        if (saved != null) {
            // Re-validate stored credentials
            setFormVisible(false)
            // Silent mode leaves the hidden login button alone and shows no error toast; a failed
            // re-check only reveals the form.
            attemptLogin(saved.first, saved.second, silent = true)
        } else {
            setFormVisible(true)
        }

        binding.togglePassword.setOnClickListener { togglePasswordVisibility() }

        binding.btnLogin.setOnClickListener {
            val user = binding.username.text.toString().trim()
            val pass = binding.password.text.toString().trim()
            // The check runs on trimmed text, so input made only of whitespace is rejected before
            // any network call.
            if (user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Ingresa usuario y contraseña", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            attemptLogin(user, pass, silent = false)
        }

        binding.btnQr.setOnClickListener {
            startActivity(Intent(this, QrPairingActivity::class.java))
        }

        binding.btnDemo.setOnClickListener { requestTrial() }
        binding.btnCode.setOnClickListener { showCodeDialog() }
    }

    /**
     * Flipped on every tap of the toggle; it selects both the password input type and the toggle's
     * label.
     */
    private var passwordVisible = false

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        binding.password.inputType =
            if (passwordVisible) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Puts the cursor back at the end of the text after the input type is swapped.
        binding.password.setSelection(binding.password.text?.length ?: 0)
        binding.togglePassword.text = if (passwordVisible) "🙈" else "👁"
    }

    fun setFormVisible(show: Boolean) {
        val v = if (show) View.VISIBLE else View.GONE
        binding.username.visibility = v
        binding.password.visibility = v
        binding.togglePassword.visibility = v
        binding.btnLogin.visibility = v
        // The QR pairing button appears only on leanback devices, and only while the form is
        // shown.
        binding.btnQr.visibility = if (show && isTv) View.VISIBLE else View.GONE
        binding.btnDemo.visibility = v
        binding.btnCode.visibility = v
        // The loading indicator is always the inverse of the form, so a silent re-check shows only
        // the spinner.
        binding.loading.visibility = if (show) View.GONE else View.VISIBLE
        // The saved-account chips are rebuilt every time the form becomes visible.
        if (show) renderSavedAccount()
    }

    private fun renderSavedAccount() {
        val accounts = CredentialStore.listAccounts(this)
        binding.savedSection.visibility = if (accounts.isEmpty()) View.GONE else View.VISIBLE
        // Clearing first keeps chips from piling up when this runs more than once.
        binding.savedAccounts.removeAllViews()
        val palette = AccountSwitcherActivity.AVATAR_PALETTE
        for (acc in accounts) {
            val v = layoutInflater.inflate(R.layout.item_saved_account_chip, binding.savedAccounts, false)
            val bg = v.findViewById<View>(R.id.avatar_bg)
            val ini = v.findViewById<TextView>(R.id.initial)
            val name = v.findViewById<TextView>(R.id.username)
            // The avatar colour is stable for each username: a hash of -7 with a five-colour
            // palette gives abs(-7) % 5 = 2, the third colour.
            val color = palette[abs(acc.username.hashCode()) % palette.size]
            bg.backgroundTintList = ColorStateList.valueOf(color)
            ini.text = acc.username.take(1).uppercase(Locale.ROOT)
            name.text = acc.username
            // A tapped chip switches the active account and goes straight to loading without
            // re-validating through PanelApi.
            v.setOnClickListener {
                CredentialStore.switchTo(this, acc.username)
                startActivity(Intent(this, LoadingActivity::class.java))
                finish()
            }
            binding.savedAccounts.addView(v)
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun attemptLogin(user: String, pass: String, silent: Boolean) {
        // Disabling prevents duplicate submissions while the request is in flight; it is skipped
        // in silent mode because the button is hidden.
        if (!silent) binding.btnLogin.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { PanelApi.login(user, pass) }
            if (!silent) binding.btnLogin.isEnabled = true
            if (result.ok) {
                // Credentials are persisted only after the server accepts them; the server URL is
                // stored only when the response includes one.
                CredentialStore.save(this@LoginActivity, user, pass)
                result.serverUrl?.let { CredentialStore.saveServer(this@LoginActivity, it) }
                goLoading()
            } else {
                // A failed silent re-check falls back to the form instead of showing the server
                // message.
                if (silent) setFormVisible(true)
                else Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun goLoading() {
        startActivity(Intent(this, LoadingActivity::class.java))
        finish()
    }

    private fun requestTrial() {
        binding.btnDemo.isEnabled = false
        lifecycleScope.launch {
            val demos = withContext(Dispatchers.IO) { PanelApi.getDemoServices() }
            binding.btnDemo.isEnabled = true
            // A null result and an empty list are handled the same way, with a toast and no
            // dialog.
            if (demos.isNullOrEmpty()) {
                Toast.makeText(this@LoginActivity, "No hay pruebas disponibles por ahora.", Toast.LENGTH_LONG).show()
                return@launch
            }
            // A single offer starts at once; with several, the dialog's index maps back into the
            // same demos list.
            if (demos.size == 1) {
                startTrial(demos[0].id)
            } else {
                val names = demos.map { it.name }
                AlertDialog.Builder(this@LoginActivity)
                    .setTitle("Elegí un servicio de prueba")
                    .setItems(names.toTypedArray()) { _, i -> startTrial(demos[i].id) }
                    .show()
            }
        }
    }

    private fun startTrial(demoId: Int) {
        // The device's ANDROID_ID goes with the trial request, with an empty string used if it is
        // null.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        binding.btnDemo.isEnabled = false
        binding.btnDemo.text = "Creando cuenta de prueba…"
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { PanelApi.requestDemo(deviceId, demoId) }
            binding.btnDemo.isEnabled = true
            binding.btnDemo.text = "🎁  Solicitar prueba"
            // Success also needs all three returned fields; if any is missing, the message is
            // shown even when ok is true.
            if (r.ok && r.serverUrl != null && r.username != null && r.password != null) {
                CredentialStore.save(this@LoginActivity, r.username, r.password)
                CredentialStore.saveServer(this@LoginActivity, r.serverUrl)
                goLoading()
            } else {
                Toast.makeText(this@LoginActivity, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showCodeDialog() {
        val input = EditText(this).apply {
            hint = "Código de activación"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }
        AlertDialog.Builder(this)
            .setTitle("Ingresar código")
            .setView(input)
            .setPositiveButton("Entrar") { _, _ ->
                val code = input.text.toString().trim()
                // A blank or whitespace-only code closes the dialog without any request.
                if (code.isNotEmpty()) redeemCode(code)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun redeemCode(code: String) {
        binding.btnCode.isEnabled = false
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { PanelApi.redeemCode(code) }
            binding.btnCode.isEnabled = true
            // The returned credentials are not saved here; attemptLogin stores them only if that
            // login succeeds.
            if (r.ok && r.username != null && r.password != null) {
                // Loguear con las credenciales devueltas para el código
                attemptLogin(r.username, r.password, silent = false)
            } else {
                Toast.makeText(this@LoginActivity, r.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Read in onCreate; callers set it to true to open an empty form for adding another account.
     */
    companion object { const val EXTRA_ADD_MODE = "add_mode" }
}
