/*
 * Reads the whole stream behind a content URI into memory, closing it afterwards. Returns null
 * when the resolver gives no stream.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri

internal fun Context.readAudioBytes(uri: Uri): ByteArray? =
    contentResolver.openInputStream(uri)?.use { it.readBytes() }
