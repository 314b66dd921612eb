// Device stand-in: the speaker. Robolectric's MediaPlayer only plays sources it has been told
// about, so this shadow reads the clip the app hands it (file, android.resource or content Uri)
// and plays it for the clip's length: a WAV's length from its header, other audio at 128 kbit/s.
// Preparation, playback and completion then run on the main looper as on a device; an empty or
// unreadable clip fails as a broken file would. Registered in robolectric.properties.
package com.selbeza.memory.device

import android.content.ContentResolver
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class Speaker : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        val source = DataSource.toDataSource(context, uri)
        val bytes = runCatching { read(context, uri) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) addException(source, IOException("无法读取音频 $uri"))
        else addMediaInfo(source, MediaInfo(lengthMillis(bytes), 0))
        super.setDataSource(context, uri)
    }

    private fun read(context: Context, uri: Uri): ByteArray? =
        if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            context.resources.openRawResource(uri.lastPathSegment!!.toInt()).use { it.readBytes() }
        } else {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }

    private fun lengthMillis(bytes: ByteArray): Int {
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val isWav = bytes.size > 44 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE"
        return if (isWav) ((bytes.size - 44) * 1000L / header.getInt(28).coerceAtLeast(1)).toInt()
        else (bytes.size / 16).coerceAtLeast(1)
    }
}
