/*
 * Bundles one person's profile details for distillation; sourceNotes is optional and defaults to
 * an empty list.
 */
package com.selbeza.memory.domain

data class PersonalityDistillationRequest(
    val name: String,
    val relationship: String,
    val addressAs: String,
    val tone: String,
    val catchphrases: List<String>,
    val biography: String,
    val favoriteFoods: String,
    val hobbies: String,
    val sourceNotes: List<String> = emptyList()
)
