/*
 * Turns opening one member into a no-argument callback that passes its id.
 */
package com.selbeza.memory.ui.screens

import com.selbeza.memory.domain.GenealogyMemberRecord

internal class MemberOpenAction(
    private val onOpenMember: (String) -> Unit,
    private val member: GenealogyMemberRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenMember(member.id)
    }
}
