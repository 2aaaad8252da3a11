/*
 * Adapts MainActivity.sendControl to a two-argument function, forwarding the command name and
 * parameter map unchanged.
 */
package com.elteza.remote

internal class SendControlAction(
    private val activity: MainActivity,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(
        command: String,
        params: Map<String, Any?>,
    ) = activity.sendControl(command, params)
}
