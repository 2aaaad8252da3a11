/*
 * Finishes an authorization attempt after a biometric prompt unlocks a signing key. On success it
 * signs a newline-joined payload of challenge, device id, requested code and a timestamp in
 * seconds, then sends it from a background thread. Back on the UI thread it hands an accepted
 * request to pollAuthorizationResult, unless the activity's polling generation has moved. Each
 * failure path clears authorizationPending, sets a message and stops RemoteSessionService if
 * backgroundSurvivalEnabled.
 */
package com.elteza.remote

import androidx.biometric.BiometricPrompt
import com.elteza.remote.network.AuthorizationClient
import com.elteza.remote.network.ServerChallenge
import com.elteza.remote.service.RemoteSessionService
import java.util.Base64

internal class AuthorizationPromptCallback(
    private val mainActivity: MainActivity,
    private val challenge: ServerChallenge,
    private val registeredDeviceId: String,
    private val requestedCode: String,
) : BiometricPrompt.AuthenticationCallback() {
    /** The request this prompt belongs to. Once the activity's generation moves, its reply is dropped. */
    private val generation = mainActivity.pollingGeneration

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Without a Signature in the crypto object there is no unlocked key to sign with, so the
        // attempt stops here.
        val signature = result.cryptoObject?.signature
        if (signature == null) {
            mainActivity.authorizationPending = false
            mainActivity.authorizationMessage = "Android no entregó una firma válida"
            if (mainActivity.backgroundSurvivalEnabled) RemoteSessionService.stop(mainActivity)
            return
        }
        // Whole seconds, e.g. 12,345 ms gives 12; this one value is both signed and sent.
        val deviceTimestamp = System.currentTimeMillis() / 1000L
        // Field order and the "\n" separator define the signed bytes, so reordering or adding a
        // field changes the signature.
        val authorizationPayload =
            listOf(
                "FR1",
                "authorization_request",
                challenge.challengeId,
                challenge.nonce,
                registeredDeviceId,
                requestedCode,
                deviceTimestamp.toString(),
            ).joinToString("\n")
        // Any exception from signing or encoding is caught here; the signature is encoded as
        // URL-safe base64 without '=' padding.
        val signedRequest =
            runCatching {
                Base64.getUrlEncoder()
                    .withoutPadding()
                    .encodeToString(
                        mainActivity.identityManager.signVerifiedChallenge(
                            signature,
                            authorizationPayload.toByteArray(Charsets.UTF_8),
                        ),
                    )
            }
        if (signedRequest.isFailure) {
            mainActivity.authorizationPending = false
            mainActivity.authorizationMessage = "No se pudo firmar la solicitud"
            if (mainActivity.backgroundSurvivalEnabled) RemoteSessionService.stop(mainActivity)
            return
        }
        val encoded = signedRequest.getOrThrow()
        mainActivity.authorizationMessage = "Enviando solicitud firmada…"
        // The network call runs off the main thread; activity state is only changed inside
        // runOnUiThread below.
        Thread {
            val request =
                runCatching {
                    AuthorizationClient().createAuthorizationRequest(
                        requestedCode,
                        registeredDeviceId,
                        challenge,
                        deviceTimestamp,
                        encoded,
                    )
                }
            mainActivity.runOnUiThread {
                // If the generation moved since construction, e.g. captured 3 but now 4, the stale
                // reply is dropped without touching any state.
                if (generation != mainActivity.pollingGeneration) return@runOnUiThread
                request.onSuccess { created ->
                    mainActivity.authorizationMessage = "Esperando aprobación en Windows…"
                    if (mainActivity.backgroundSurvivalEnabled) {
                        RemoteSessionService.start(
                            mainActivity,
                            requestedCode,
                            "Esperando aprobación en el PC...",
                        )
                    }
                    // authorizationPending stays true here, and polling continues the attempt with
                    // the created request.
                    mainActivity.pollAuthorizationResult(registeredDeviceId, requestedCode, created)
                }
                request.onFailure {
                    mainActivity.authorizationPending = false
                    mainActivity.authorizationMessage = "El PC no existe o la solicitud expiró"
                    if (mainActivity.backgroundSurvivalEnabled) {
                        RemoteSessionService.stop(mainActivity)
                    }
                }
            }
        }.start()
    }

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence,
    ) {
        // Any prompt error, including a user cancel, ends the attempt.
        mainActivity.authorizationPending = false
        mainActivity.authorizationMessage = "Autorización cancelada"
        if (mainActivity.backgroundSurvivalEnabled) RemoteSessionService.stop(mainActivity)
    }

    /**
     * A non-match keeps the prompt open, so pending stays set and only the message changes.
     */
    override fun onAuthenticationFailed() {
        mainActivity.authorizationMessage = "Identidad no reconocida"
    }
}
