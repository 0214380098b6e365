/*
 * Composable that draws an 18 dp lock icon tinted TerminalGreenDim, chosen from a shared
 * token-visibility flag.
 */
package com.velvavan.guard.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvavan.guard.ui.theme.TerminalGreenDim

@JvmInline
internal value class TokenVisibilityIcon(private val tokenShown: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state value inside the composable makes Compose recompose this icon whenever
        // the flag changes.
        val tokenShown = this.tokenShown.value
        // A shown token gives the open lock; a hidden token gives the closed lock.
        val icon = if (tokenShown) Icons.Default.LockOpen else Icons.Default.Lock
        Icon(
            imageVector = icon,
            contentDescription = "Toggle token visibility",
            modifier = Modifier.size(18.dp),
            tint = TerminalGreenDim
        )
    }
}
