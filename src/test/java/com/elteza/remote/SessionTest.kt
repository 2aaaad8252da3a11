/*
 * Robolectric end-to-end tests of a live remote session against the stub services. Each test
 * registers, connects to one stub PC and waits for the live screen. The tests then check that taps
 * and drags reach the PC as control messages in view fractions and that display selection
 * round-trips. They also check that backgrounding pauses frames and that a second request during
 * signaling leaves no peer. Last, they check how a session ends when the PC ends it or the
 * connection drops, with and without the background option. Checks poll through app.waitUntil,
 * since the stub server answers on its own threads.
 */
package com.elteza.remote

import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import facil.stubs.ShadowBiometricPrompt
import facil.stubs.WindowsPcStub
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built with each test instance, and JUnit makes a new instance for every test, so each test
     * gets a fresh PC added before launch.
     */
    private val pc = app.service.addComputer("123456789", "PC de la oficina")

    private fun startSession() {
        app.register()
        app.connect(pc.code)
        app.waitFor("Pantalla remota en vivo")
    }

    /**
     * The last control of that type the PC received, or null if none has arrived; it is read again
     * on every waitUntil poll.
     */
    private fun control(type: String) = pc.controls.lastOrNull { it.getString("type") == type }

    @Test
    fun liveSessionShowsFramesAndControlsReachThePc() {
        app.launch().use {
            startSession()
            app.waitUntil { pc.checkAnswered && pc.pings > 0 }
            // Drains every queued service start, since the sequence stops at the first null, and
            // reads each intent's status extra. One of them must carry the active-control status.
            val statuses = generateSequence { shadowOf(application).nextStartedService }.map { it.getStringExtra("status") }
            assertTrue(statuses.contains("Conectado · Control activo"))

            val screen = compose.onNodeWithTag("remoteScreen")
            screen.performTouchInput { click(center) }
            app.waitUntil { control("click") != null }
            val click = control("click")!!
            // A click at the view's center arrives as x = 0.5 and y = 0.5 with the left button.
            assertEquals(listOf(0.5, 0.5, "left"), listOf(click.getDouble("x"), click.getDouble("y"), click.getString("button")))
            screen.performTouchInput { longClick(center) }
            // A long press sends a click with the right button instead.
            app.waitUntil { control("click")?.getString("button") == "right" }
            // A drag sends the finger's last position, as fractions of the view.
            screen.performTouchInput { swipe(center, Offset(width * 0.75f, height * 0.25f), 300) }
            // The end point 0.75, 0.25 is matched with a tolerance on the summed distance of both
            // axes, below 0.01.
            app.waitUntil { control("move")?.let { abs(it.getDouble("x") - 0.75) + abs(it.getDouble("y") - 0.25) < 0.01 } == true }

            compose.onNodeWithTag("display_0").assertIsSelected()
            compose.onNodeWithTag("display_1").performClick()
            app.waitUntil { pc.selectedDisplay == 1 }
            // The selection can change after the PC switches display, so the assertion is retried
            // until it passes.
            app.waitUntil { runCatching { compose.onNodeWithTag("display_1").assertIsSelected() }.isSuccess }

            compose.onNodeWithTag("disconnect").performClick()
            app.waitFor("Sesión cerrada · puedes volver a conectarte")
        }
    }

    @Test
    fun backgroundPausesTheStreamAndBackEndsTheSession() {
        app.launch().use { scenario ->
            startSession()
            scenario.moveToState(Lifecycle.State.CREATED)
            // CREATED takes the activity through onStop, and the PC must then see a stream_state
            // control with state pause.
            app.waitUntil { pc.paused }
            assertEquals("pause", control("stream_state")!!.getString("state"))
            Thread.sleep(500) // a frame drawn as the pause arrived may still go out
            // Frames are counted over one second of pause; any frame sent in that time fails the
            // test.
            val frames = pc.framesSent
            Thread.sleep(1_000)
            assertEquals(frames, pc.framesSent)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // Back in RESUMED, frames must flow again, and the last stream_state control must say
            // resume.
            app.waitUntil { pc.framesSent > frames }
            assertEquals("resume", control("stream_state")!!.getString("state"))

            // onBackPressed is deprecated but still runs the activity's back handling directly.
            scenario.onActivity { @Suppress("DEPRECATION") it.onBackPressed() }
            app.waitFor("Sesión cerrada · puedes volver a conectarte")
        }
    }

    @Test
    fun aNewRequestWhileSignalingStartsReleasesTheOlderPeer() {
        // Each grant consumption on the stub server sleeps one second, keeping the first request
        // in signaling while the second connect is made.
        app.service.grantDelayMillis = 1_000
        app.launch().use { scenario ->
            app.register()
            app.connect(pc.code)
            app.waitFor("Acceso aprobado · iniciando señalización…")
            // The second connect opens the prompt, and cancelling it ends the new request.
            app.tap("connect")
            app.prompt(ShadowBiometricPrompt::cancel)
            app.waitFor("Autorización cancelada")
            Thread.sleep(2_000) // the first request's grant is consumed and its peer created
            // Runs the main-looper work posted while the test slept.
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val peer = MainActivity::class.java.getDeclaredField("webRtcPeer").apply { isAccessible = true }
                assertNull(peer.get(activity))
            }
        }
    }

    @Test
    fun pcEndsTheSession() {
        app.launch().use {
            startSession()
            pc.endSession()
            app.waitFor("La sesión fue finalizada desde Windows")
        }
    }

    @Test
    fun droppedConnectionReconnectsWithTheBackgroundOption() {
        app.launch().use {
            startSession()
            pc.dropConnection()
            app.waitFor("Reconectando automáticamente...")
            // Advances the main looper's clock by 1.5 s so that work scheduled within that time
            // runs, which then shows the prompt again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
            app.prompt(ShadowBiometricPrompt::recognize)
            // A second session on the same PC shows that the reconnect went through the whole flow
            // again.
            app.waitUntil { pc.sessions == 2 }
        }
    }

    @Test
    fun droppedConnectionEndsWithoutTheBackgroundOption() {
        // With the option off, the drop ends the session instead of reconnecting.
        app.preferences.edit().putBoolean("pref_background_survival", false).commit()
        app.launch().use {
            startSession()
            pc.dropConnection()
            app.waitFor("Conexión finalizada · puedes volver a conectarte")
        }
    }
}
