/*
 * Registers this device with the server by sending its model, OS release and public key, and
 * returns the assigned device id and key fingerprint. Each call makes one blocking POST. The
 * connection is closed in finally whether parsing succeeds or throws.
 */
package com.elteza.remote.network

import android.os.Build
import com.elteza.remote.security.DeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DeviceRegistrationClient {
    fun register(identity: DeviceIdentity): RegisteredDevice {
        val connection = URL("https://www.remote-service.example/v1/devices/register")
            .openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            // display_name is built from Build.MODEL, so the same model string appears twice in
            // the payload.
            val payload = JSONObject()
                .put("display_name", "Control App en ${Build.MODEL}")
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("public_key_spki", identity.publicKeySPKI)
                .toString()
            connection.outputStream.bufferedWriter().use { it.write(payload) }

            val status = connection.responseCode
            // Only 200 and 201 pass, which is narrower than AuthorizationClient's 2xx range; a 204
            // throws registration_http_204.
            if (status !in setOf(200, 201)) {
                throw IllegalStateException("registration_http_$status")
            }

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            return RegisteredDevice(
                deviceId = json.getString("device_id"),
                keyFingerprint = json.getString("key_fingerprint"),
                created = json.getBoolean("created"),
            )
        } finally {
            connection.disconnect()
        }
    }
}
