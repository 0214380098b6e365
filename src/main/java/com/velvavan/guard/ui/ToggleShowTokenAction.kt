/*
 * Inline value-class callback that flips the shared token-visibility flag each time it is invoked.
 */
package com.velvavan.guard.ui

import androidx.compose.runtime.MutableState

@JvmInline
internal value class ToggleShowTokenAction(private val tokenShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { tokenShown.value = !tokenShown.value }
}
