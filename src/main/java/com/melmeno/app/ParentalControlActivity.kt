/*
 * Puts the parental-control settings behind the current user's PIN, or asks for a new PIN when
 * none is saved. Failing or cancelling that first dialog closes the screen. Once past it, a
 * container is filled with a change-PIN row and then, for each content type, a heading followed by
 * one toggle row per category loaded in ContentStore. Each tap re-reads the lock state from
 * ParentalControl, stores the opposite and relabels the row, so the stored set decides what each
 * row shows.
 */
package com.melmeno.app

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melmeno.app.databinding.ActivityParentalControlBinding
import com.melmeno.app.net.PanelApi

/**
 * Ajustes de control parental: tras el PIN (o elegir uno si no hay), lista las categorías
 * de cada tipo; tocar una la bloquea o desbloquea.
 */
class ParentalControlActivity : AppCompatActivity() {

    private lateinit var binding: ActivityParentalControlBinding
    /**
     * Username of the current account; it is the key for every PIN and lock lookup on this screen.
     */
    private var username = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParentalControlBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.topbar.btnBack.setOnClickListener { finish() }
        binding.topbar.btnHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }

        // With no logged-in account there is no user to key the settings by, so the screen
        // finishes and onCreate returns before any dialog is shown.
        username = CredentialStore.get(this)?.first ?: run { finish(); return }
        if (ParentalControl.hasPin(this, username)) {
            PinDialogs.verify(this, { ParentalControl.verifyPin(this, username, it) }, onFail = { finish() }) {
                showCategories()
            }
        } else {
            PinDialogs.choose(this, onCancel = { finish() }) { pin ->
                ParentalControl.setPin(this, username, pin)
                showCategories()
            }
        }
    }

    private fun showCategories() {
        val container = binding.container
        // Clearing first keeps rows from doubling if this runs more than once.
        container.removeAllViews()
        container.addView(row("🔑  Cambiar PIN").apply {
            setOnClickListener {
                // No onCancel is passed, so cancelling or entering a too-short PIN keeps the old
                // PIN and leaves the screen open.
                PinDialogs.choose(this@ParentalControlActivity) { pin ->
                    ParentalControl.setPin(this@ParentalControlActivity, username, pin)
                    Toast.makeText(this@ParentalControlActivity, "PIN actualizado", Toast.LENGTH_SHORT).show()
                }
            }
        })
        for (type in PanelApi.ContentType.values()) {
            container.addView(TextView(this).apply {
                text = type.label
                textSize = 18f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, dp(16), 0, dp(8))
            })
            // A type with no loaded categories shows only its heading.
            for (category in ContentStore.categories[type].orEmpty()) {
                val locked = ParentalControl.isLocked(this, username, type, category.id)
                container.addView(row(lockLabel(category.name, locked)).apply {
                    setOnClickListener {
                        // The lock state is re-read on each tap instead of using the captured
                        // locked value, which would be stale after the first toggle.
                        val nowLocked = !ParentalControl.isLocked(context, username, type, category.id)
                        ParentalControl.setLocked(context, username, type, category.id, nowLocked)
                        text = lockLabel(category.name, nowLocked)
                    }
                })
            }
        }
    }

    private fun lockLabel(name: String, locked: Boolean) = if (locked) "🔒  $name" else "🔓  $name"

    private fun row(label: String) = TextView(this).apply {
        text = label
        setTextColor(0xFFFFFFFF.toInt())
        setBackgroundResource(R.drawable.row_bg)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        isFocusable = true
        isClickable = true
    }

    /**
     * Converts dp to pixels, truncating: 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
