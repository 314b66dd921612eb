/*
 * Delegates reading a voice material's bytes from the URI to readUriBytes.
 */
package com.selbeza.memory.ui.screens

import android.content.Context
import android.net.Uri

internal fun readVoiceMaterialBytes(context: Context, uri: Uri): ByteArray = readUriBytes(context, uri)
