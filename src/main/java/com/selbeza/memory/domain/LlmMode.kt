package com.selbeza.memory.domain

/**
 * BUILT_IN uses the model the genealogy administrator configured; USER uses the user's own provider.
 * The names are stored by LlmConfigStore, so renaming an entry loses saved settings.
 */
enum class LlmMode { BUILT_IN, USER }
