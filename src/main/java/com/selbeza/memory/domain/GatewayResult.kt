/*
 * Success carries data; Failure carries a reason and a status code that is 0 unless given, and
 * through Nothing fits any T.
 */
package com.selbeza.memory.domain

sealed interface GatewayResult<out T> {
    data class Success<T>(val data: T) : GatewayResult<T>
    data class Failure(
        val reason: String,
        val statusCode: Int = 0,
    ) : GatewayResult<Nothing>
}
