/*
 * Carries a member id string and a Long event id together as one immutable value.
 */
package com.selbeza.memory

internal data class DeepLinkRequest(
    val memberId: String,
    val eventId: Long,
)
