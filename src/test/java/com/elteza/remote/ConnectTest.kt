package com.elteza.remote

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.elteza.remote.network.AuthorizationClient
import com.elteza.remote.network.AuthorizationResult
import com.elteza.remote.security.DeviceIdentityManager
import facil.stubs.ShadowBiometricPrompt
import facil.stubs.WindowsPcStub.Decision
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    private val preferences = app.preferences

    @Test
    fun connectingUnregisteredRegistersAndTheSameKeyRegistersAgain() {
        val deviceId = app.launch().use {
            app.connect("123456789")
            app.waitFor("Registrado en ElteZa · ")
            val stored = preferences.getString("device_id", null)!!
            app.waitFor("Registrado en ElteZa · ${stored.take(8)}")
            stored
        }
        preferences.edit().remove("device_id").commit()
        app.launch().use {
            app.tap("register")
            app.prompt()
            app.waitFor("Registro confirmado · ${deviceId.take(8)}")
            assertEquals(deviceId, preferences.getString("device_id", null))
        }
    }

    @Test
    fun choosingASavedComputerConnectsAndMovesItOnTop() {
        val pc = app.service.addComputer("123456789", "PC de la oficina")
        val saved = JSONArray()
        (1..8).forEach { saved.put(JSONObject().put("code", if (it == 5) pc.code else "10000000$it").put("name", "PC $it")) }
        preferences.edit().putString("saved_computers_json", saved.toString()).commit()
        app.launch().use {
            app.register()
            app.tap("savedComputer_123456789")
            app.prompt()
            // The PC takes the phone's answer only after the approval started signaling.
            app.waitUntil { pc.answerReceived }
            val stored = JSONArray(preferences.getString("saved_computers_json", null))
            val codes = (0 until stored.length()).map { stored.getJSONObject(it).getString("code") }
            assertEquals(listOf(pc.code, "100000001", "100000002", "100000003", "100000004", "100000006", "100000007", "100000008"), codes)
        }
    }

    @Test
    fun aPendingResultHasNoDecisionOrSessionYet() {
        val code = app.service.addComputer("444555666", "PC sin respuesta", Decision.NO_ANSWER).code
        app.launch().use { scenario ->
            app.register()
            val deviceId = preferences.getString("device_id", null)!!
            lateinit var identity: DeviceIdentityManager
            scenario.onActivity { identity = it.identityManager }
            val client = AuthorizationClient()
            val challenge = client.createChallenge(deviceId)
            val timestamp = System.currentTimeMillis() / 1000
            val payload = listOf("FR1", "authorization_request", challenge.challengeId, challenge.nonce, deviceId, code, "$timestamp")
            val signed = identity.signVerifiedChallenge(identity.signatureForAuthentication(), payload.joinToString("\n").toByteArray())
            val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signed)
            val created = client.createAuthorizationRequest(code, deviceId, challenge, timestamp, signature)
            // The service sends the fields it has no value for yet as JSON null.
            assertEquals(AuthorizationResult("pending", null, null, null), client.getAuthorizationResult(deviceId, created))
        }
    }

    @Test
    fun refusedRequestsEndWithTheirMessages() {
        app.service.addComputer("200000002", "PC que rechaza", Decision.REJECT)
        app.service.addComputer("300000003", "PC sin respuesta", Decision.NO_ANSWER)
        app.service.expirySeconds = 1
        app.launch().use {
            app.register()
            app.connect("200000002")
            app.waitFor("El propietario del PC rechazó la solicitud")
            app.connect("999999999")
            app.waitFor("El PC no existe o la solicitud expiró")
            app.typeCode("300000003")
            app.tap("connect")
            app.prompt(ShadowBiometricPrompt::cancel)
            app.waitFor("Autorización cancelada")
            app.connect("300000003")
            app.waitFor("La solicitud expiró")
        }
    }

    @Test
    fun desconectarWhileARequestIsOnItsWayLeavesItEnded() {
        val pc = app.service.addComputer("123456789", "PC de la oficina")
        val ended = "Sesión desconectada desde la notificación"
        app.launch().use { scenario ->
            app.register()
            app.typeCode(pc.code)
            // The challenge's reply can only reach the main thread after the Desconectar.
            scenario.onActivity { it.requestAuthorization(); it.disconnectSession(ended) }
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(ShadowBiometricPrompt.isShowing())
            assertTrue(app.shows(ended))

            app.tap("connect")
            app.waitUntil { ShadowBiometricPrompt.isShowing() }
            // The signed request leaves once the recognized prompt's callback runs.
            scenario.onActivity { ShadowBiometricPrompt.recognize(); shadowOf(Looper.getMainLooper()).idle(); it.disconnectSession(ended) }
            Thread.sleep(2_000)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(app.shows(ended))
            assertFalse(pc.answerReceived)
        }
    }
}
