/*
 * Stores each user's parental-control PIN and locked categories in the private "parental_control"
 * preferences, under keys suffixed with the username so that accounts on one device stay apart.
 * Locked categories are kept as one string set per user. isLocked and setLocked build the same
 * "TYPE:categoryId" entry, and setLocked writes back the whole set with that entry added or
 * removed.
 */
package com.melmeno.app

import android.content.Context
import com.melmeno.app.net.PanelApi

/**
 * Control parental por usuario: un PIN y las categorías bloqueadas, guardadas como
 * "TIPO:categoryId" (TIPO = nombre de [PanelApi.ContentType]).
 */
object ParentalControl {
    private const val PREFS = "parental_control"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun pinKey(user: String) = "pin_$user"
    private fun lockedKey(user: String) = "locked_$user"

    /**
     * An empty saved PIN counts the same as no PIN.
     */
    fun hasPin(context: Context, user: String): Boolean =
        !prefs(context).getString(pinKey(user), null).isNullOrEmpty()

    fun setPin(context: Context, user: String, pin: String) {
        prefs(context).edit().putString(pinKey(user), pin).apply()
    }

    /** Sin PIN guardado ninguna entrada es válida. */
    fun verifyPin(context: Context, user: String, pin: String): Boolean {
        val saved = prefs(context).getString(pinKey(user), null)
        return !saved.isNullOrEmpty() && saved == pin
    }

    /**
     * A missing key gives an empty set. The stored set is copied before use, so later set
     * arithmetic works on a separate set.
     */
    fun lockedCategories(context: Context, user: String): Set<String> =
        prefs(context).getStringSet(lockedKey(user), null)?.toSet().orEmpty()

    fun isLocked(context: Context, user: String, type: PanelApi.ContentType, categoryId: String): Boolean =
        "${type.name}:$categoryId" in lockedCategories(context, user)

    fun setLocked(context: Context, user: String, type: PanelApi.ContentType, categoryId: String, locked: Boolean) {
        val key = "${type.name}:$categoryId"
        // Locking category 12 of a type named X adds "X:12". Locking it again adds nothing, and
        // unlocking an entry that is absent leaves the set unchanged.
        val updated = lockedCategories(context, user).let { if (locked) it + key else it - key }
        prefs(context).edit().putStringSet(lockedKey(user), updated).apply()
    }
}
