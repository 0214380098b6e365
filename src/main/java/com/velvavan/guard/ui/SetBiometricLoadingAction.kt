/*
 * Inline value-class callback that copies the passed flag into the biometric loading state.
 */
package com.velvavan.guard.ui

import androidx.compose.runtime.MutableState

@JvmInline
internal value class SetBiometricLoadingAction(private val isBiometricLoading: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(loading: Boolean) { isBiometricLoading.value = loading }
}
