/*
 * A click callback that passes the row's genealogy id to onToggleGenealogy when invoked.
 */
package com.selbeza.memory.ui.screens

internal class SidebarGenealogyToggle(private val onToggleGenealogy: (String) -> Unit, private val row: SidebarRow.GenealogyRow) : () -> Unit {
        override fun invoke() {
            onToggleGenealogy(row.genealogy.id)
        }
    }
