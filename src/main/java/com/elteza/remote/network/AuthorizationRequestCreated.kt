/*
 * Holds the identifiers returned when an authorization request is filed.
 */
package com.elteza.remote.network

data class AuthorizationRequestCreated(
    val requestId: String,
    val computerId: String,
    val resultSecret: String,
)
