/*
 * Adapts MainActivity.requestIgnoreBatteryOptimizations to a no-argument function for use as a
 * callback.
 */
package com.elteza.remote

internal class IgnoreBatteryOptimizationsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.requestIgnoreBatteryOptimizations()
}
