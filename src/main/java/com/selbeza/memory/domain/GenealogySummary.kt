/*
 * Immutable summary of a genealogy, with member counts, visibility and a role string that decides
 * edit rights.
 */
package com.selbeza.memory.domain

data class GenealogySummary(
    val id: String,
    val name: String,
    val description: String = "",
    val visibility: String = "private",
    val isDemo: Boolean = false,
    val rootMemberId: String = "",
    val memberCount: Int = 0,
    val deceasedCount: Int = 0,
    val generations: Int = 0,
    val role: String = "owner",
    val updatedAt: String = "",
) {
    /**
     * Only the exact string "viewer" blocks editing; blank or unknown roles still allow it.
     */
    val canEdit: Boolean
        get() = role != "viewer"
}
