/*
 * Holds the outcome of relating a viewer member to a target member, with labels, summary text and
 * generation gap; every field defaults to false, empty or zero, so a bare instance reads as
 * unresolved.
 */
package com.selbeza.memory.domain

data class RelationshipResolution(
    val resolved: Boolean = false,
    val mode: String = "",
    val source: String = "",
    val viewerMemberId: String = "",
    val viewerName: String = "",
    val targetMemberId: String = "",
    val targetName: String = "",
    val targetLabel: String = "",
    val viewerLabel: String = "",
    val summary: String = "",
    val relationshipText: String = "",
    val generationGap: Int = 0
)
