/*
 * Immutable record of a base URL, token and user identity.
 */
package com.selbeza.memory.domain

data class GenealogySession(
    val baseUrl: String,
    val token: String,
    val userId: Int,
    val username: String,
    val nickname: String = "",
    val role: String = "user",
) {
    /**
     * A nickname that is blank or only whitespace falls back to the username.
     */
    val displayName: String
        get() = nickname.ifBlank { username }
}
