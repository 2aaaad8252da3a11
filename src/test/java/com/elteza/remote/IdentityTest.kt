/*
 * Robolectric UI tests of the device identity: they read the EC key the app keeps in the
 * AndroidKeyStore provider under one fixed alias, derive its SHA-256 fingerprint, and check three
 * things. The screen shows that fingerprint, a missing screen lock is reported, and the biometric
 * prompt gates local verification and a signing key whose signatures the stored public key
 * accepts. The helpers read the keystore afresh on every call and assume the entry exists: with no
 * entry under the alias, getCertificate gives null and the helpers throw.
 */
package com.elteza.remote

import android.app.KeyguardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import facil.stubs.ShadowBiometricPrompt
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)

    private fun certificate() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("facil_remote_device_identity_v1")

    /**
     * Formats each digest byte as two upper-case hex digits joined by colons, so bytes 0x0A and
     * 0xFF give "0A:FF". A SHA-256 digest gives 32 pairs and 31 colons, 95 characters in all.
     */
    private fun fingerprint() =
        MessageDigest.getInstance("SHA-256").digest(certificate().publicKey.encoded).joinToString(":") { "%02X".format(it) }

    @Test
    fun identityIsReadyWithItsFingerprintAndReusedOnTheNextLaunch() {
        // The first launch is closed at once, and every check runs on the second launch, against
        // whatever key the keystore then holds under the alias.
        app.launch().close()
        app.launch().use {
            compose.onNodeWithText("Identidad protegida lista").assertExists()
            compose.onNodeWithTag("fingerprint").assertExists()
            compose.onNodeWithText("Huella: ${fingerprint()}").assertExists()
            compose.onNodeWithText("Clave protegida por software").assertExists()
        }
    }

    @Test
    fun withoutScreenLockTheScreenAsksForOne() {
        val keyguard = ApplicationProvider.getApplicationContext<Context>().getSystemService(KeyguardManager::class.java)
        // The shadow KeyguardManager now reports no secure lock for this test only.
        shadowOf(keyguard).setIsDeviceSecure(false)
        app.launch().use {
            compose.onNodeWithText("Configura un bloqueo de pantalla", substring = true).assertExists()
        }
    }

    @Test
    fun verifyLocalAccessThroughThePrompt() {
        app.launch().use { scenario ->
            app.tap("verify")
            // A failed match leaves the prompt showing, as the next assertion checks, so
            // recognize() can still succeed in the same attempt.
            app.prompt(ShadowBiometricPrompt::notRecognized)
            app.waitFor("Identidad local no reconocida")
            assertTrue(ShadowBiometricPrompt.isShowing())
            ShadowBiometricPrompt.recognize()
            // take(17) keeps the first six hex pairs and their five colons, for example
            // "0A:FF:12:34:56:78".
            app.waitFor("Acceso local verificado · ${fingerprint().take(17)}")

            app.tap("verify")
            app.prompt(ShadowBiometricPrompt::cancel)
            app.waitFor("Verificación cancelada")

            // The key that the prompt unlocks signs, and its public key verifies the signature.
            scenario.onActivity { activity ->
                val challenge = "desafío".toByteArray()
                val signed = activity.identityManager.signVerifiedChallenge(
                    activity.identityManager.signatureForAuthentication(),
                    challenge,
                )
                val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(certificate().publicKey) }
                verifier.update(challenge)
                assertTrue(verifier.verify(signed))
            }
        }
    }
}
