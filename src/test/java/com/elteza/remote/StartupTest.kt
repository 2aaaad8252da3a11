/*
 * Robolectric tests of what happens at start: the main screen's first state, the crash recorder
 * set up at launch, and the diagnostic screen shown when setup fails. The crash test puts its own
 * default handler in place before launch, so the test can see the crash handed on, and it restores
 * the previous handler afterwards. The failure test plants a preference of the wrong type so that
 * setup throws.
 */
package com.elteza.remote

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val preferences = app.preferences

    @Test
    fun mainScreenShowsTheIdentity() {
        app.launch().use {
            compose.onNodeWithText("Identidad protegida lista").assertExists()
            compose.onNodeWithText("Verificar acceso local").assertExists()
            compose.onNodeWithText("Registrar dispositivo").assertExists()
            // Neither the verified nor the registered text appears before the user acts.
            compose.onNodeWithText("Acceso local verificado").assertDoesNotExist()
            compose.onNodeWithText("Dispositivo registrado").assertDoesNotExist()
        }
    }

    @Test
    fun uncaughtExceptionIsRecordedAndHandedOn() {
        // Android's own handler, which ends the process, stands before the app's.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn += throwable }
        try {
            app.launch().use {
                val thread = Thread { throw IllegalStateException("fallo de prueba") }
                // With no handler of its own, the thread's uncaught exception goes to the default
                // handler.
                thread.setUncaughtExceptionHandler(null)
                thread.start()
                // join() returns only once the thread has ended, and the uncaught handlers run on
                // that thread before it ends, so the record is already there.
                thread.join()
                val crash = preferences.getString("last_crash", null).orEmpty()
                // The record starts with the exception's simple class name, a colon, a space and
                // the message, followed by a newline.
                assertTrue(crash, crash.startsWith("IllegalStateException: fallo de prueba\n"))
                assertEquals("fallo de prueba", handedOn.single().message)
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun setupFailureShowsDiagnosticScreenAndRetryRecreates() {
        // A String under a key read with getBoolean makes SharedPreferences throw
        // ClassCastException, and that failure leads to the diagnostic screen.
        preferences.edit().putString("pref_background_survival", "sí").commit()
        app.launch().use { scenario ->
            compose.onNodeWithText("Diagnóstico Facil Remote").assertExists()
            var before: MainActivity? = null
            scenario.onActivity { before = it }
            compose.onNodeWithText("Reintentar carga").performClick()
            var after: MainActivity? = null
            scenario.onActivity { after = it }
            // Retry must create a new activity instance. The bad value is left in place, so the
            // diagnostic screen comes back.
            assertTrue(before !== after)
            compose.onNodeWithText("Diagnóstico Facil Remote").assertExists()
            assertEquals("sí", preferences.getString("pref_background_survival", null))
        }
    }
}
