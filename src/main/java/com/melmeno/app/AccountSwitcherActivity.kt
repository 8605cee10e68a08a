/*
 * Lists the accounts saved on the device and lets the user switch to one, add one or remove one.
 * The list is rebuilt from CredentialStore on every onResume, so an account added through
 * LoginActivity shows up once this screen is back in front. Tapping a row makes that account
 * current, opens LoadingActivity and closes this screen. A long press asks for confirmation, then
 * removes the account and rebuilds the list. Each row shows a palette colour picked from the
 * username, its upper-cased first letter, the name itself and an expiry text read from cached
 * account info.
 */
package com.melmeno.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmeno.app.databinding.ActivityAccountSwitcherBinding
import com.melmeno.app.net.expiryText
import java.util.Locale
import kotlin.math.abs

/**
 * Cuentas guardadas: cambiar a otra (carga su catálogo), agregar una nueva o quitar una
 * (pulsación larga).
 */
class AccountSwitcherActivity : AppCompatActivity() {

    /**
     * Set once in onCreate; every other method reads it, so none of them may run before onCreate.
     */
    private lateinit var binding: ActivityAccountSwitcherBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSwitcherBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.btnAdd.setOnClickListener {
            // Opens the login screen with EXTRA_ADD_MODE set to true; a new account appears here
            // through the refresh in onResume.
            startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_ADD_MODE, true))
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than in onCreate picks up accounts that other screens added or
        // removed while this one was paused.
        showAccounts()
    }

    private fun showAccounts() {
        // A fresh adapter over a fresh list is set each time instead of updating the old one, so
        // the rows mirror the store's current contents.
        binding.list.adapter = AccountAdapter(CredentialStore.listAccounts(this))
    }

    private fun switchTo(account: CredentialStore.SavedAccount) {
        // The store is switched first, so it already names the chosen account when LoadingActivity
        // starts.
        CredentialStore.switchTo(this, account.username)
        startActivity(Intent(this, LoadingActivity::class.java))
        // Finishing means pressing back from the loading screen does not return to this switcher.
        finish()
    }

    private fun confirmRemove(account: CredentialStore.SavedAccount) {
        AlertDialog.Builder(this)
            .setTitle("Eliminar cuenta")
            .setMessage("¿Eliminar la cuenta \"${account.username}\" de este dispositivo?")
            .setPositiveButton("Eliminar") { _, _ ->
                CredentialStore.removeAccount(this, account.username)
                // Reloads the list so the removed row disappears; Cancel only closes the dialog.
                showAccounts()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Inner so that rows can call switchTo and confirmRemove and use the activity as their
     * context.
     */
    private inner class AccountAdapter(
        private val accounts: List<CredentialStore.SavedAccount>,
    ) : RecyclerView.Adapter<AccountAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val avatar: View = view.findViewById(R.id.avatar_bg)
            val initial: TextView = view.findViewById(R.id.initial)
            val username: TextView = view.findViewById(R.id.username)
            val expiry: TextView = view.findViewById(R.id.expiry)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_account, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            // The palette index is abs(hashCode) mod 5. A hash of -7 gives 7 % 5 = 2, the third
            // colour, so a given name gets the same colour on every bind.
            val account = accounts[position]
            // Same avatar colour as the login screen's chip for this username.
            holder.avatar.backgroundTintList =
                ColorStateList.valueOf(AVATAR_PALETTE[abs(account.username.hashCode()) % AVATAR_PALETTE.size])
            // take(1) on an empty name gives "", which leaves the initial blank; Locale.ROOT keeps
            // the upper-casing independent of the device language.
            holder.initial.text = account.username.take(1).uppercase(Locale.ROOT)
            holder.username.text = account.username
            // When the cache holds no info for this username, the expiry line is left empty rather
            // than keeping a recycled row's old text.
            holder.expiry.text =
                ContentCache.loadAccountInfo(this@AccountSwitcherActivity, account.username)?.expiryText() ?: ""
            holder.itemView.setOnClickListener { switchTo(account) }
            // Returning true consumes the long press, so it does not also count as a click and
            // switch accounts.
            holder.itemView.setOnLongClickListener { confirmRemove(account); true }
        }

        override fun getItemCount() = accounts.size
    }

    companion object {
        /** Avatar colours, shared with the login screen's saved-account chips. */
        val AVATAR_PALETTE = intArrayOf(
            0xFFFF6B6B.toInt(), 0xFFEC4899.toInt(), 0xFF8B5CF6.toInt(), 0xFF3B82F6.toInt(), 0xFF10B981.toInt(),
        )
    }
}
