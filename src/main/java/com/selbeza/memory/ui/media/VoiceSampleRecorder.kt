/*
 * Records microphone audio as AAC at 44.1 kHz and 128 kbps into an MPEG-4 file in the cache
 * directory. start and stop share the recorder and outputFile fields, so start must succeed before
 * stop can return a URI. stop hands the file out through the package's FileProvider authority,
 * while cancel and any failed stop delete it.
 */
package com.selbeza.memory.ui.media

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

class VoiceSampleRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun start(): Result<Unit> = runCatching {
        // A recorder left from an earlier start is released without being stopped.
        release()
        val directory = File(context.cacheDir, "recordings").apply { mkdirs() }
        val file = File.createTempFile("voice_sample_", ".m4a", directory)
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        mediaRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44_100)
            setAudioEncodingBitRate(128_000)
            setOutputFile(file.absolutePath)
            // A failed prepare or start (microphone busy, no permission) frees the recorder and
            // drops the empty file before the error is returned.
            runCatching { prepare(); start() }.onFailure { mediaRecorder.release(); file.delete() }.getOrThrow()
        }
        // The fields are set only after prepare and start succeed.
        recorder = mediaRecorder
        outputFile = file
    }

    fun stop(): Result<Uri> {
        val result = runCatching {
            // Fails with an error when start was never called; any failure deletes the file and
            // frees the recorder.
            val file = outputFile ?: error("录音尚未开始")
            recorder?.stop()
            release()
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        }
        if (result.isFailure) {
            cleanupFailedFile()
            release()
        }
        return result
    }

    fun cancel() {
        // Errors from stop are ignored because the recording is thrown away anyway.
        runCatching { recorder?.stop() }
        cleanupFailedFile()
        release()
    }

    fun release() {
        runCatching { recorder?.release() }
        recorder = null
    }

    private fun cleanupFailedFile() {
        outputFile?.delete()
        outputFile = null
    }
}
