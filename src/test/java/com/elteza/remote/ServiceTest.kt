/*
 * Robolectric tests of the session service that a connect starts when the background option is on.
 * One test catches the started intent, builds the service from it by hand and reads its ongoing
 * notification. It then replays the notification's disconnect action into the same service. The
 * other test turns the option off and checks that no service is started. Both use a PC that never
 * answers, so the request stays pending while the checks run.
 */
package com.elteza.remote

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.elteza.remote.service.RemoteSessionService
import facil.stubs.WindowsPcStub.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val application = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun connectStartsTheServiceAndItsDisconnectActionEndsTheSession() {
        app.service.addComputer("444555666", "PC sin respuesta", Decision.NO_ANSWER)
        app.launch().use {
            app.register()
            app.connect("444555666")
            val started = shadowOf(application).nextStartedService
            assertEquals(RemoteSessionService::class.java.name, started.component?.className)
            // Android creates the service from that intent; Robolectric leaves it to the run.
            val controller = Robolectric.buildService(RemoteSessionService::class.java, started).create().startCommand(0, 1)
            val notificationManager = application.getSystemService(NotificationManager::class.java)
            // single() also asserts that the service posted exactly one notification.
            val notification = shadowOf(notificationManager).allNotifications.single()
            assertEquals("Facil Remote · PC 444 555 666", shadowOf(notification).contentTitle)
            assertEquals("Solicitando conexión al PC...", shadowOf(notification).contentText)
            // The bitwise test looks at the ongoing flag alone, whatever other flags are set.
            assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

            val disconnect = notification.actions.single { it.title == "Desconectar" }
            // The action's PendingIntent carries a saved intent, which is delivered to the same
            // controller as the system would deliver it on a tap.
            controller.withIntent(shadowOf(disconnect.actionIntent).savedIntent).startCommand(0, 2)
            app.waitFor("Sesión desconectada desde la notificación")
            // The disconnect must make the service call stopSelf and cancel its notification.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        }
    }

    @Test
    fun withTheBackgroundOptionOffNoServiceStarts() {
        app.preferences.edit().putBoolean("pref_background_survival", false).commit()
        app.service.addComputer("444555666", "PC sin respuesta", Decision.NO_ANSWER)
        app.launch().use {
            app.register()
            app.connect("444555666")
            app.waitFor("Esperando aprobación en Windows…")
            // nextStartedService gives null when no service start is queued.
            assertNull(shadowOf(application).nextStartedService)
        }
    }
}
