/*
 * Carries the signaling token obtained by consuming a session grant.
 */
package com.elteza.remote.network

data class SessionActivation(
    val signalingToken: String,
)
