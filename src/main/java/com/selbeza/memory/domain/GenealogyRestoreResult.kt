/*
 * Carries a restored genealogy's identifier, name, member count and message together.
 */
package com.selbeza.memory.domain

data class GenealogyRestoreResult(
    val genealogyId: String,
    val name: String,
    val memberCount: Int,
    val message: String
)
