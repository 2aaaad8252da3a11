/*
 * Publishes and polls session signals over HTTPS using a bearer token. publish and signalsAfter
 * both build a path under the session and pass it to request. request sends optional JSON, rejects
 * non-2xx statuses and parses the reply body. toSignal then turns each reply object into a
 * SignalMessage.
 */
package com.elteza.remote.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class SignalingClient {
    fun publish(sessionId: String, token: String, kind: String, payload: JSONObject): SignalMessage {
        val result = request(
            method = "POST",
            path = "/v1/sessions/$sessionId/signals",
            token = token,
            body = JSONObject().put("kind", kind).put("payload", payload)
        )
        return result.toSignal()
    }

    /**
     * A reply without a signals array makes getJSONArray throw JSONException. An empty array
     * yields an empty list.
     */
    fun signalsAfter(sessionId: String, token: String, after: Long): List<SignalMessage> {
        val result = request("GET", "/v1/sessions/$sessionId/signals?after=$after", token, null)
        val array = result.getJSONArray("signals")
        return (0 until array.length()).map { index -> array.getJSONObject(index).toSignal() }
    }

    private fun request(method: String, path: String, token: String, body: JSONObject?): JSONObject {
        val connection = URL("https://signaling.example" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written before responseCode is read because reading the code sends
                // the request, after which the output stream can no longer be opened.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val responseCode = connection.responseCode
            // For example, a 404 throws IllegalStateException with the message signaling_http_404
            // before any body is read.
            if (responseCode !in 200..299) error("signaling_http_$responseCode")
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // disconnect runs after success and after every thrown error, including a 5-second
            // connect or read timeout.
            connection.disconnect()
        }
    }

    /**
     * A missing or mistyped field throws JSONException, so one bad entry fails the whole
     * signalsAfter result.
     */
    private fun JSONObject.toSignal() = SignalMessage(
        id = getLong("id"),
        senderRole = getString("sender_role"),
        kind = getString("kind"),
        payload = getJSONObject("payload")
    )
}
