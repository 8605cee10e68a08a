/*
 * Keeps one active login (user, password, server) and a JSON registry of saved accounts in one
 * preferences file, encrypted with a master key from API 23 and plain private preferences below
 * that. Every call goes through prefs(), which builds the file once and caches it. save and
 * saveServer write the active keys and then upsert the matching registry entry, so the registry
 * holds the latest password and server per username. switchTo copies a registry entry back into
 * the active keys, and logout clears only the active keys, leaving the registry intact.
 */
package com.melmeno.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Almacena las credenciales del usuario cifradas en disco
 * (EncryptedSharedPreferences, AES256-GCM) cuando el sistema lo permite.
 */
object CredentialStore {

    private const val PREFS = "session"

    /**
     * Shared by every caller after the first build; Volatile makes a stored instance visible to
     * other threads.
     */
    @Volatile private var cachedPrefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        cachedPrefs?.let { return it }
        // The application context is used so that the cached preferences do not hold on to an
        // Activity.
        val app = context.applicationContext
        val prefs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val masterKey = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                app,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } else {
            // Sin cifrado en versiones anteriores a API 23.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
        cachedPrefs = prefs
        return prefs
    }

    /**
     * The registry entry takes whatever server is stored at this point, which is null if
     * saveServer has not been called yet.
     */
    fun save(context: Context, username: String, password: String) {
        prefs(context).edit()
            .putString("user", username)
            .putString("pass", password)
            .apply()
        // Mantiene el registro de cuentas guardadas al día.
        upsertAccount(context, username, password, server = getServer(context))
    }

    /**
     * Returns null unless both user and pass are present.
     */
    fun get(context: Context): Pair<String, String>? {
        val prefs = prefs(context)
        val user = prefs.getString("user", null) ?: return null
        val pass = prefs.getString("pass", null) ?: return null
        return user to pass
    }

    /**
     * The registry is updated only when an active login exists; otherwise the server is stored on
     * its own.
     */
    fun saveServer(context: Context, serverUrl: String) {
        prefs(context).edit().putString("server", serverUrl).apply()
        get(context)?.let { (user, pass) ->
            upsertAccount(context, user, pass, server = serverUrl)
        }
    }

    fun getServer(context: Context): String? = prefs(context).getString("server", null)

    /**
     * The accounts_json registry is left as is, so switchTo can restore any of these accounts
     * later.
     */
    fun logout(context: Context) {
        prefs(context).edit()
            .remove("user")
            .remove("pass")
            .remove("server")
            .apply()
    }

    // -------- gestión de varias cuentas guardadas a la vez ---------------

    data class SavedAccount(
        val username: String,
        val password: String,
        val server: String?,
    )

    /** Lista las cuentas guardadas en el registro. */
    fun listAccounts(context: Context): List<SavedAccount> {
        val raw = prefs(context).getString("accounts_json", null) ?: return emptyList()
        /**
         * Unparsable JSON counts as an empty registry, and the next writeAccounts overwrites it.
         */
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        val result = ArrayList<SavedAccount>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val user = obj.optString("u")
            // Entries without a username are skipped, for example {"u":""} or an object missing
            // "u".
            if (user.isBlank()) continue
            // An empty "s" maps back to null, which mirrors writeAccounts storing a null server as
            // "".
            result.add(
                SavedAccount(
                    username = user,
                    password = obj.optString("p"),
                    server = obj.optString("s").takeIf { it.isNotBlank() },
                )
            )
        }
        return result
    }

    /**
     * Cambia la cuenta activa a una ya guardada, sin volver a pedir
     * usuario/clave. Devuelve true si la cuenta estaba guardada.
     */
    fun switchTo(context: Context, username: String): Boolean {
        // Taking the first match is enough because upsertAccount keeps usernames unique.
        val account = listAccounts(context).firstOrNull { it.username == username } ?: return false
        prefs(context).edit().putString("user", account.username).putString("pass", account.password).also {
            // Removing the key when the account has no server stops the previous account's server
            // from carrying over.
            if (account.server != null) it.putString("server", account.server) else it.remove("server")
        }.apply()
        return true
    }

    /** Borra una cuenta del registro de guardadas. Si es la activa, cierra su sesión. */
    fun removeAccount(context: Context, username: String) {
        val remaining = listAccounts(context).filterNot { it.username == username }
        writeAccounts(context, remaining)
        // The active session is cleared only if it belongs to the removed user.
        if (get(context)?.first == username) logout(context)
    }

    private fun upsertAccount(context: Context, username: String, password: String, server: String?) {
        // The old entry is dropped and the new one is appended, so the updated account moves to
        // the end: upserting a into [a, b] gives [b, a].
        val updated = listAccounts(context).filterNot { it.username == username } +
            SavedAccount(username, password, server)
        writeAccounts(context, updated)
    }

    private fun writeAccounts(context: Context, accounts: List<SavedAccount>) {
        val arr = JSONArray()
        accounts.forEach {
            arr.put(JSONObject().put("u", it.username).put("p", it.password).put("s", it.server ?: ""))
        }
        // The whole array is rewritten each time. apply() updates the in-memory values at once, so
        // a following listAccounts sees the change.
        prefs(context).edit().putString("accounts_json", arr.toString()).apply()
    }
}
