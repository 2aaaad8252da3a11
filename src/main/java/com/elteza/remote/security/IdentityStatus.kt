package com.elteza.remote.security

/**
 * From ensureIdentity, Failed holds only an exception class name or NoKeystore, never an exception
 * message.
 */
sealed interface IdentityStatus {
    data class Ready(val identity: DeviceIdentity) : IdentityStatus
    data object DeviceCredentialRequired : IdentityStatus
    data class Failed(val reason: String) : IdentityStatus
}
