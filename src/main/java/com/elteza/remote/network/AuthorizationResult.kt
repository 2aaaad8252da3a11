package com.elteza.remote.network

/**
 * Optional fields are null when the response omits them, sends them as JSON null, or they are blank.
 */
data class AuthorizationResult(
    val status: String,
    val decision: String?,
    val sessionId: String?,
    val sessionGrant: String?,
)
