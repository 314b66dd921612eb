/*
 * Draws an icon button that flips the shared showKey flag. The icon and its accessibility text
 * name the action a click would take, so a visible key shows the hide icon.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selbeza.memory.ui.theme.paperMuted

internal class VisibilityToggleButton(private val showKey: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The remembered lambda reads showKey when clicked, so it does not need keys to stay
        // current.
        IconButton(onClick = remember { { showKey.value = !showKey.value } }) {
            Icon(
                imageVector = if (showKey.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = if (showKey.value) "隐藏 Key" else "显示 Key",
                tint = paperMuted,
            )
        }
    }
}
