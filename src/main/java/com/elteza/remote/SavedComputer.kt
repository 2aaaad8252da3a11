/*
 * Holds a saved computer's code and name, with lastConnected defaulting to creation time.
 */
package com.elteza.remote

data class SavedComputer(val code: String, val name: String, val lastConnected: Long = System.currentTimeMillis())
