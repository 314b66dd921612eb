/*
 * Server model state; defaults to unconfigured with an empty model name.
 */
package com.selbeza.memory.domain

data class ServerModelStatus(
    val configured: Boolean = false,
    val model: String = ""
)
