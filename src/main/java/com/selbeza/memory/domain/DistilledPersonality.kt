/*
 * Immutable personality profile holding a summary, a tone, a list of catchphrases and a profile
 * version string.
 */
package com.selbeza.memory.domain

data class DistilledPersonality(
    val summary: String,
    val tone: String,
    val catchphrases: List<String>,
    val profileVersion: String,
)
