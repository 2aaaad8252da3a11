/*
 * Device key alias, SHA-256 fingerprint, Base64url public key and hardware-backing flag.
 */
package com.elteza.remote.security

data class DeviceIdentity(
    val keyAlias: String,
    val fingerprint: String,
    val publicKeySPKI: String,
    val hardwareBacked: Boolean
)
