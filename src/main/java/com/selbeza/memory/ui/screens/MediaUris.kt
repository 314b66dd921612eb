package com.selbeza.memory.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Longest side, in pixels, of a photo after normalizePhotoForUpload.
private const val MAX_PHOTO_SIDE = 1600

/**
 * Reads the whole content behind a picked or captured Uri.
 */
internal fun readUriBytes(context: Context, uri: Uri): ByteArray =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取所选文件")

/**
 * The display name the provider reports; a Uri without one (a file:// Uri) falls back to its last
 * path segment.
 */
internal fun queryName(context: Context, uri: Uri): String? {
    val displayName = context.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    return displayName ?: uri.lastPathSegment
}

/**
 * Null when the content can't be opened or is not an image.
 */
internal fun loadBitmap(context: Context, uri: Uri): Bitmap? =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

/**
 * Decodes the photo, scales it down to at most MAX_PHOTO_SIDE on its longest side and re-encodes
 * it as JPEG, the form the photo uploads declare.
 */
internal suspend fun normalizePhotoForUpload(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val bitmap = loadBitmap(context, uri) ?: error("无法读取所选照片")
    val scale = minOf(1f, MAX_PHOTO_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
    } else {
        bitmap
    }
    ByteArrayOutputStream().use { output ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, output)
        output.toByteArray()
    }
}

internal fun decodeImageBitmap(bytes: ByteArray): ImageBitmap =
    decodePortrait(bytes) ?: error("无法解码图片")

/**
 * Null when the bytes are not an image.
 */
internal fun decodePortrait(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/**
 * A new, empty file under cacheDir/captures (declared in res/xml/file_paths.xml) for the camera to
 * record into.
 */
internal fun createCaptureVideoUri(context: Context): Uri {
    val directory = File(context.cacheDir, "captures").apply { mkdirs() }
    val file = File.createTempFile("video_", ".mp4", directory)
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
