package com.selbeza.memory.ui

/**
 * Identifies a member together with the genealogy that holds it.
 */
internal data class MemberActionTarget(
    val genealogyId: String,
    val memberId: String
)
