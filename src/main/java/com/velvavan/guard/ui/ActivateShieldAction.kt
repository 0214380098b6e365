/*
 * Callback that refreshes the activity's app state and then shows a shield-activated confirmation
 * in the shared status message.
 */
package com.velvavan.guard.ui

import androidx.compose.runtime.MutableState

internal class ActivateShieldAction(
    private val activity: MainActivity,
    private val statusMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        activity.refreshAppState()
        statusMessage.value = "✓ Shield activated"
    }
}
