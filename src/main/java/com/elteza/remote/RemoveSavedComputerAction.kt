package com.elteza.remote

/**
 * Function object that forwards a computer id to removeSavedComputer.
 */
internal class RemoveSavedComputerAction(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(computerId: String) = activity.removeSavedComputer(computerId)
}
