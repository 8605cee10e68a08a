/*
 * Builds the parental-control PIN dialogs around a numeric, masked input field. verify passes the
 * entered text to the caller's check and routes to onOk or onFail. choose hands a PIN of four or
 * more characters to onChosen and otherwise calls onCancel. In both dialogs the negative button
 * and a cancel, such as back or an outside tap, take the failure path, so the caller hears back
 * whichever way the dialog closes.
 */
package com.melmeno.app

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/** Diálogos del PIN de control parental. */
object PinDialogs {

    private fun pinField(context: Context) = EditText(context).apply {
        hint = "PIN"
        // The number class with the password variation brings up a digit keypad and masks what is
        // typed; no length limit is set here.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    /** Pide el PIN; [onOk] corre solo si [check] lo acepta, y [onFail] si no o si se cancela. */
    fun verify(context: Context, check: (String) -> Boolean, onFail: () -> Unit = {}, onOk: () -> Unit) {
        val input = pinField(context)
        AlertDialog.Builder(context)
            .setTitle("Ingresa el PIN")
            .setView(input)
            .setPositiveButton("Aceptar") { _, _ ->
                if (check(input.text.toString())) {
                    onOk()
                } else {
                    // A wrong PIN shows a toast and calls onFail; the dialog offers no second try.
                    Toast.makeText(context, "PIN incorrecto", Toast.LENGTH_SHORT).show()
                    onFail()
                }
            }
            .setNegativeButton("Cancelar") { _, _ -> onFail() }
            .setOnCancelListener { onFail() }
            .show()
    }

    /** Pide un PIN nuevo de al menos 4 dígitos. */
    fun choose(context: Context, onCancel: () -> Unit = {}, onChosen: (String) -> Unit) {
        val input = pinField(context)
        AlertDialog.Builder(context)
            .setTitle("Elige un PIN (4 dígitos o más)")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val pin = input.text.toString()
                // Length counts characters, so "0000" passes. An empty or three-digit entry shows
                // the toast and goes to onCancel.
                if (pin.length >= 4) {
                    onChosen(pin)
                } else {
                    Toast.makeText(context, "El PIN debe tener al menos 4 dígitos", Toast.LENGTH_SHORT).show()
                    onCancel()
                }
            }
            .setNegativeButton("Cancelar") { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
