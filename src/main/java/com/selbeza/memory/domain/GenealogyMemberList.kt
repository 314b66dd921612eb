/*
 * Pairs a root identifier with an ordered list of member records.
 */
package com.selbeza.memory.domain

data class GenealogyMemberList(
    val rootId: String,
    val members: List<GenealogyMemberRecord>
)
