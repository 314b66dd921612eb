/*
 * Invitation to a genealogy: role defaults to "viewer", name and expiry to empty.
 */
package com.selbeza.memory.domain

data class GenealogyInvite(
    val id: String,
    val code: String,
    val role: String = "viewer",
    val genealogyName: String = "",
    val expiresAt: String = "",
)
