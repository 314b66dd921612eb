package com.selbeza.memory.domain

/**
 * Failure reported by the genealogy API; [statusCode] is 0 when unknown.
 */
class GenealogyApiException(
    message: String,
    val statusCode: Int = 0
) : Exception(message)
