/*
 * Runs a device through a server-side authorization flow over JSON POST requests. It fetches a
 * challenge, files an authorization request against a computer code, reads back the result, and
 * trades the session grant for a signaling token. Each step's return value carries the identifiers
 * the next step needs, so the calls run in that order. Every request goes through post, which
 * keeps no state between calls and throws on any non-2xx status.
 */
package com.elteza.remote.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AuthorizationClient {
    /**
     * Fixes the audience to authorization_request; getString throws JSONException if challenge_id
     * or nonce is absent.
     */
    fun createChallenge(deviceId: String): ServerChallenge {
        val response = post(
            "/v1/auth/challenges",
            JSONObject()
                .put("subject_id", deviceId)
                .put("audience", "authorization_request"),
        )
        return ServerChallenge(
            challengeId = response.getString("challenge_id"),
            nonce = response.getString("nonce"),
        )
    }

    fun createAuthorizationRequest(
        code: String,
        deviceId: String,
        challenge: ServerChallenge,
        timestamp: Long,
        signature: String,
    ): AuthorizationRequestCreated {
        // Sends both challenge fields back with the caller's timestamp and signature; the returned
        // result secret is what getAuthorizationResult must present later.
        val response = post(
            "/v1/computers/by-code/$code/authorization-requests",
            JSONObject()
                .put("device_id", deviceId)
                .put("challenge_id", challenge.challengeId)
                .put("nonce", challenge.nonce)
                .put("timestamp", timestamp)
                .put("signature", signature),
        )
        return AuthorizationRequestCreated(
            requestId = response.getString("request_id"),
            computerId = response.getString("computer_id"),
            resultSecret = response.getString("result_secret"),
        )
    }

    fun getAuthorizationResult(
        deviceId: String,
        created: AuthorizationRequestCreated,
    ): AuthorizationResult {
        // Only status is required in the reply; the other three fields may be missing, null or
        // blank.
        val response = post(
            "/v1/devices/$deviceId/authorization-requests/${created.requestId}/result",
            JSONObject().put("result_secret", created.resultSecret),
        )
        // isNull covers both a missing field and a JSON null, which optString would read as the
        // text "null".
        return AuthorizationResult(
            status = response.getString("status"),
            decision = if (response.isNull("decision")) null else response.optString("decision").ifBlank { null },
            sessionId = if (response.isNull("session_id")) null else response.optString("session_id").ifBlank { null },
            sessionGrant = if (response.isNull("session_grant")) null else response.optString("session_grant").ifBlank { null },
        )
    }

    fun activateSession(
        sessionId: String,
        sessionGrant: String,
    ): SessionActivation {
        // Needs a non-null sessionId and sessionGrant, though AuthorizationResult types both as
        // nullable; the reply must carry signaling_token.
        val response = post(
            "/v1/sessions/$sessionId/consume-grant",
            JSONObject().put("session_grant", sessionGrant),
        )
        return SessionActivation(response.getString("signaling_token"))
    }

    private fun post(path: String, request: JSONObject): JSONObject {
        val connection = URL("https://www.remote-service.example$path")
            .openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            // use closes the writer, so the whole body is flushed before responseCode is read.
            connection.outputStream.bufferedWriter().use { it.write(request.toString()) }

            val status = connection.responseCode
            // A 204 passes this check, and then parsing its empty body throws JSONException; a 404
            // becomes authorization_http_404.
            if (status !in 200..299) {
                throw IllegalStateException("authorization_http_$status")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on both the throw and return paths, so the connection is released either way.
            connection.disconnect()
        }
    }
}
