package com.elteza.remote

/**
 * Function object that forwards a saved computer's code to removeSavedComputer.
 */
internal class RemoveSavedComputerAction(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(code: String) = activity.removeSavedComputer(code)
}
