/*
 * Holds the server-assigned identity returned by device registration.
 */
package com.elteza.remote.network

data class RegisteredDevice(
    val deviceId: String,
    val keyFingerprint: String,
    val created: Boolean,
)
