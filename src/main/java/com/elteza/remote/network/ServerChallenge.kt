/*
 * Pairs a challenge id with the nonce sent back in authorization requests.
 */
package com.elteza.remote.network

data class ServerChallenge(
    val challengeId: String,
    val nonce: String,
)
