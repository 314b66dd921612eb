/*
 * Holds a user's id and name; createdAt defaults to the epoch milliseconds at construction.
 */
package com.selbeza.memory.data

data class AppUser(
    val id: String,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
)
