/*
 * Adapts MainActivity.requestAuthorization to a no-argument function for use as a callback.
 */
package com.elteza.remote

internal class RequestAuthorizationAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.requestAuthorization()
}
