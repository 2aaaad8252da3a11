/*
 * Adapts MainActivity.disconnectSession to a no-argument function for use as a callback.
 */
package com.elteza.remote

internal class DisconnectSessionAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.disconnectSession()
}
