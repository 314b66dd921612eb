package com.selbeza.memory.data

/**
 * One authorized piece of a member's archive. yearLabel is optional; year is the same value under
 * the name the evidence card reads.
 */
data class MemoryEvidence(
    val id: String,
    val kind: EvidenceKind,
    val title: String,
    val quote: String,
    val source: String,
    val yearLabel: String? = null,
    val tags: List<String>,
) {
    val year: String?
        get() = yearLabel
}
