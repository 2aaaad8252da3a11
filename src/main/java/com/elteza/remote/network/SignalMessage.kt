/*
 * One signal's numeric id, sender role, kind and JSON payload.
 */
package com.elteza.remote.network

import org.json.JSONObject

data class SignalMessage(
    val id: Long,
    val senderRole: String,
    val kind: String,
    val payload: JSONObject
)
