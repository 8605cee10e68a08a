package com.melmeno.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun loginWithPasswordSavesSessionAndOpensLoading() {
        val login = launch<LoginActivity>().get()
        val b = ActivityLoginBindingOf(login)
        b.btnLogin.performClick()
        assertEquals("Ingresa usuario y contraseña", toast())

        b.username.setText("demo")
        b.password.setText("mala")
        b.btnLogin.performClick()
        waitFor("error toast") { toast() == "Usuario o contraseña incorrectos." }
        assertNull(CredentialStore.get(ctx))

        b.password.setText("demo123")
        b.btnLogin.performClick()
        waitForStart(login, LoadingActivity::class.java)
        assertEquals("demo" to "demo123", CredentialStore.get(ctx))
        // demo lives on the panel's second server; the first refuses it.
        assertEquals(server.baseUrl() + "/b", CredentialStore.getServer(ctx))
        assertEquals(View.VISIBLE, b.username.visibility)
    }
}
