/*
 * Adapts MainActivity.registerDevice to a no-argument function for use as a callback.
 */
package com.elteza.remote

internal class RegisterDeviceAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.registerDevice()
}
