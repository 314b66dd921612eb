// Device stand-in: the microphone. Robolectric's MediaRecorder records nothing, so this shadow
// writes what the microphone heard into the output file when recording stops: the sound file named
// by the system property selbeza.microphone.file, or else a tone as long as the recording
// (16 kHz mono 16-bit WAV), timed by the Android clock. Registered in robolectric.properties.
package com.selbeza.memory.device

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        val source = System.getProperty("selbeza.microphone.file")?.let(::File)?.takeIf { it.isFile }
        File(path).writeBytes(source?.readBytes() ?: tone(SystemClock.uptimeMillis() - startedAt))
    }

    private fun tone(millis: Long): ByteArray {
        val rate = 16_000
        val samples = (rate * millis / 1000).toInt()
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buffer.putShort((sin(2 * PI * 220 * i / rate) * 6000).toInt().toShort())
        return buffer.array()
    }
}
