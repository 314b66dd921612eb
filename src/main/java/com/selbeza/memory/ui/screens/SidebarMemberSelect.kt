package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyMemberRecord

internal class SidebarMemberSelect(
    private val onSelectMember: (GenealogyMemberRecord) -> Unit,
    private val row: SidebarRow,
) : () -> Unit {
    override fun invoke() {
        // The unchecked cast throws ClassCastException unless row is a MemberRow.
        onSelectMember((row as SidebarRow.MemberRow).member)
    }
}
