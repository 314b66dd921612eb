/*
 * A click callback that passes the error row's genealogyId to onRetryMembers when invoked.
 */
package com.selbeza.memory.ui.screens

internal class SidebarRetry(private val onRetryMembers: (String) -> Unit, private val row: SidebarRow.ErrorRow) : () -> Unit {
        override fun invoke() {
            onRetryMembers(row.genealogyId)
        }
    }
