package com.selbeza.memory.ui

/**
 * Private to this file; identifies a member together with the genealogy that holds it.
 */
private data class MemberActionTarget(
    val genealogyId: String,
    val memberId: String
)
