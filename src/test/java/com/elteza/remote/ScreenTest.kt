/*
 * Robolectric UI tests of the main screen's inputs and stored settings. Each test seeds the app's
 * shared preferences before launch, drives the Compose tree by test tag or text, and then checks
 * either the text shown or what was written back to the preferences. They cover the nine-digit
 * code field, the settings dialog's background switch and battery button, the fallback from a lone
 * last code to a saved computer, and deleting a saved computer.
 */
package com.elteza.remote

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val preferences = app.preferences

    @Test
    fun codeFieldKeepsNineDigitsAndShortCodesAreRefused() {
        // commit() writes synchronously, so the seeded value is in place before launch() starts
        // the activity.
        preferences.edit().putString("device_id", "device-registered").commit()
        app.launch().use {
            // Non-digits are dropped and input stops at nine digits: "12a3-456 78901" holds eleven
            // digits, 12345678901, and the field keeps 123456789.
            app.typeCode("12a3-456 78901")
            // assertTextEquals checks the field's label and its value together, in that order.
            compose.onNodeWithTag("computerCode").assertTextEquals("Código de 9 dígitos", "123456789")
            // Five digits are accepted into the field but refused only when connect is tapped.
            app.typeCode("12345")
            app.tap("connect")
            compose.onNodeWithText("El código debe tener 9 dígitos").assertExists()
        }
    }

    @Test
    fun settingsDialogSwitchPersistsAndBatteryButtonAsksForExemption() {
        app.launch().use { scenario ->
            compose.onNodeWithTag("settings").performClick()
            // The switch starts on when nothing is stored. Each click writes the preference at
            // once, which the two reads below confirm by using opposite defaults.
            compose.onNodeWithTag("backgroundSwitch").assertIsOn().performClick().assertIsOff()
            assertFalse(preferences.getBoolean("pref_background_survival", true))
            compose.onNodeWithTag("backgroundSwitch").performClick().assertIsOn()
            assertTrue(preferences.getBoolean("pref_background_survival", false))
            // One tap asks for the notification permission and also starts the system screen for
            // ignoring battery optimizations for this package.
            compose.onNodeWithTag("batteryButton").performClick()
            scenario.onActivity { activity ->
                val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
                assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissions)
                val request = shadowOf(activity).nextStartedActivity
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
                assertEquals("package:com.elteza.remote", request.dataString)
            }
            compose.onNodeWithTag("closeSettings").performClick()
            // Closing the dialog removes the switch from the tree altogether.
            compose.onNodeWithTag("backgroundSwitch").assertDoesNotExist()
        }
    }

    @Test
    fun lastCodeAloneBecomesTheSavedComputer() {
        // Only last_computer_code is stored, with no saved list. The screen shows the code in
        // groups of three and lists it as a saved computer whose name contains "PC Principal".
        preferences.edit().putString("last_computer_code", "123456789").commit()
        app.launch().use {
            compose.onNodeWithText("Listo para conectar con PC 123 456 789").assertExists()
            compose.onNodeWithTag("computerCode").assertTextEquals("Código de 9 dígitos", "123456789")
            compose.onNodeWithText("PC Principal", substring = true).assertExists()
        }
    }

    @Test
    fun savedComputerCanBeDeleted() {
        // Two entries in the JSON list form the app reads from saved_computers_json, each with a
        // code and a name.
        val saved = JSONArray()
            .put(org.json.JSONObject().put("code", "111222333").put("name", "PC 333"))
            .put(org.json.JSONObject().put("code", "444555666").put("name", "PC 666"))
        preferences.edit().putString("saved_computers_json", saved.toString()).commit()
        app.launch().use {
            compose.onNodeWithText("444 555 666", substring = true).assertExists()
            // Delete buttons are tagged deleteComputer_ plus the raw nine-digit code, while the
            // list shows the code in groups of three.
            app.tap("deleteComputer_444555666")
            compose.onNodeWithText("444 555 666", substring = true).assertDoesNotExist()
            compose.onNodeWithText("111 222 333", substring = true).assertExists()
            // The stored JSON keeps only the other entry, so the delete is written back and not
            // just hidden.
            val stored = JSONArray(preferences.getString("saved_computers_json", null))
            assertEquals(1, stored.length())
            assertEquals("111222333", stored.getJSONObject(0).getString("code"))
        }
    }
}
