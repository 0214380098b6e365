/*
 * Callback that shows the given message in the status state first, then refreshes the activity's
 * app state.
 */
package com.velvavan.guard.ui

import androidx.compose.runtime.MutableState

internal class ShowStatusAndRefreshAction(
    private val activity: MainActivity,
    private val statusMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(msg: String) {
        statusMessage.value = msg
        activity.refreshAppState()
    }
}
