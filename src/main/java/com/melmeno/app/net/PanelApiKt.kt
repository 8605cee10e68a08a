@file:JvmName("PanelApiKt")

package com.melmeno.app.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun PanelApi.AccountInfo.expiryText(): String {
    if (expDate <= 0 || expDate > 4102444800L) return "Sin vencimiento" // magic timestamps -> ilimitado
    // expDate is in seconds, but Date expects milliseconds, so it is multiplied by 1000.
    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()); return "Vence ${fmt.format(Date(expDate * 1000))}"
}
