package com.selbeza.memory.ui.screens

internal class SidebarRetry(private val onRetryMembers: (String) -> Unit, private val row: SidebarRow) : () -> Unit {
        override fun invoke() {
            // The unchecked cast throws ClassCastException unless row is an ErrorRow.
            onRetryMembers((row as SidebarRow.ErrorRow).genealogyId)
        }
    }
