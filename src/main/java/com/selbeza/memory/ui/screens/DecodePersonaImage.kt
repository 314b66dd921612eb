package com.selbeza.memory.ui.screens

// Decodes the raw persona image bytes into a bitmap inside the given coroutine scope.
private class DecodePersonaImage(
    private val bytes: ByteArray
) {
    /**
     * Decoding uses only the bytes captured at construction, and the decoded result is returned as
     * is.
     */
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) = decodeImageBitmap(bytes)
}
