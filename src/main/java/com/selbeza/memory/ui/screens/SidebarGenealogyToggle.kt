package com.selbeza.memory.ui.screens

internal class SidebarGenealogyToggle(private val onToggleGenealogy: (String) -> Unit, private val row: SidebarRow) : () -> Unit {
        override fun invoke() {
            // The unchecked cast throws ClassCastException unless row is a GenealogyRow.
            onToggleGenealogy((row as SidebarRow.GenealogyRow).genealogy.id)
        }
    }
