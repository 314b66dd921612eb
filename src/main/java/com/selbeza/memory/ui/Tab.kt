/*
 * Defines the three app tabs in display order, each pairing a user-visible label with a filled
 * Material icon.
 */
package com.selbeza.memory.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Enum order sets each tab's ordinal.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    HOME("家谱", Icons.Filled.AccountTree),
    MEMORIAL("缅怀", Icons.Filled.ChatBubbleOutline),
    SETTINGS("设置", Icons.Filled.Settings)
}
