/*
 * Keeps a context and URI so normalizePhotoForUpload can run later inside a coroutine.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri

private class PhotoBytesLoader(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun load() = normalizePhotoForUpload(context, uri)
}
