/*
 * Keeps a byte array so decodeImageBitmap can be run later inside a coroutine.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

private class PhotoBitmapDecoder(
    private val bytes: ByteArray,
) {
    suspend fun decode(): ImageBitmap = decodeImageBitmap(bytes)
}
