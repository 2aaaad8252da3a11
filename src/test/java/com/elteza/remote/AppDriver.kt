package com.elteza.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import facil.stubs.DeviceStandIns
import facil.stubs.RemoteServiceStub
import facil.stubs.ShadowBiometricPrompt
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a person would, with the stand-ins from stubs/ running. */
class AppDriver(private val compose: ComposeTestRule) {
    val service: RemoteServiceStub = RemoteServiceStub.start().also { it.reset() }
    val preferences: SharedPreferences = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("facil_remote_metadata", Context.MODE_PRIVATE)

    init {
        DeviceStandIns.install()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun tap(tag: String) {
        compose.onNodeWithTag(tag).performScrollTo().performClick()
    }

    fun typeCode(code: String) {
        compose.onNodeWithTag("computerCode").performTextReplacement(code)
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) { shows(text) }

    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    }

    /** Waits for the biometric prompt, then acts as the person: [answer] is recognize, cancel... */
    fun prompt(answer: () -> Unit = ShadowBiometricPrompt::recognize) {
        waitUntil { ShadowBiometricPrompt.isShowing() }
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    fun register() {
        tap("register")
        prompt()
        waitFor("Registrado en ElteZa · ")
    }

    fun connect(code: String) {
        typeCode(code)
        tap("connect")
        prompt()
    }
}
