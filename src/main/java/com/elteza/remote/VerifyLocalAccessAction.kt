/*
 * Adapts MainActivity.verifyLocalAccess to a no-argument function for use as a callback.
 */
package com.elteza.remote

internal class VerifyLocalAccessAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.verifyLocalAccess()
}
