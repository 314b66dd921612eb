/*
 * A click callback that hands the row's whole member record, not just an id, to onSelectMember.
 */
package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyMemberRecord

internal class SidebarMemberSelect(
    private val onSelectMember: (GenealogyMemberRecord) -> Unit,
    private val row: SidebarRow.MemberRow,
) : () -> Unit {
    override fun invoke() {
        onSelectMember(row.member)
    }
}
