/*
 * Plays speech audio through at most one MediaPlayer at a time, reporting playing and error states
 * through onState callbacks. Every public entry point first releases the current player, then
 * hands a list of URIs to playCandidate, which tries them in order and moves to the next one when
 * setup throws or the player reports an error. The player field marks the one live player, so
 * listeners from a replaced or released player do nothing. The muted flag outlives individual
 * players and is applied to each newly prepared one.
 */
package com.selbeza.memory.ui.media

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import com.selbeza.memory.data.MemoriamPerson
import java.io.File
import java.util.UUID

class CallAudioController(private val context: Context) {
    private var player: MediaPlayer? = null
    private var muted = false

    fun play(
        person: MemoriamPerson,
        onState: (Boolean, String?) -> Unit,
        onFinished: () -> Unit = {}
    ) {
        releasePlayer()
        // The person's own voice comes first, the bundled default voice is the fallback.
        val candidates = buildList {
            // A null or blank voiceUri is skipped, so the list holds one or two entries and index
            // 0 is tried first.
            person.voiceUri?.takeIf { it.isNotBlank() }?.let { add(Uri.parse(it)) }
            add(resourceUri(defaultVoiceResId(person)))
        }
        playCandidate(person, candidates, 0, onState, onFinished)
    }

    fun playBytes(
        bytes: ByteArray,
        onState: (Boolean, String?) -> Unit,
        onFinished: () -> Unit = {}
    ) {
        releasePlayer()
        if (bytes.isEmpty()) {
            onState(false, "回复语音为空，无法播放")
            return
        }
        val directory = File(context.cacheDir, "call-replies").apply { mkdirs() }
        // Each call empties the directory, so only the newest reply file is kept; any earlier
        // player was already released above.
        directory.listFiles()?.forEach { it.delete() }
        val audioFile = File(directory, "reply-${UUID.randomUUID()}.mp3")
        // A failed write is reported through onState rather than thrown to the caller.
        val wrote = runCatching { audioFile.writeBytes(bytes) }.isSuccess
        if (wrote) {
            playUri(Uri.fromFile(audioFile), onState, onFinished)
        } else {
            onState(false, "回复语音无法写入本机，请检查存储空间")
        }
    }

    fun playUri(
        uri: Uri,
        onState: (Boolean, String?) -> Unit,
        onFinished: () -> Unit = {}
    ) {
        releasePlayer()
        playCandidate(null, listOf(uri), 0, onState, onFinished)
    }

    fun stop() {
        releasePlayer()
    }

    fun setMuted(value: Boolean) {
        // Stored so a player prepared later starts at this volume; setVolume is wrapped because
        // the current player may be in a state that rejects it.
        muted = value
        runCatching {
            val volume = if (value) 0f else 1f
            player?.setVolume(volume, volume)
        }
    }

    fun release() {
        releasePlayer()
    }

    private fun playCandidate(
        person: MemoriamPerson?,
        candidates: List<Uri>,
        index: Int,
        onState: (Boolean, String?) -> Unit,
        onFinished: () -> Unit
    ) {
        // Running out of candidates reports one failure and does not call onFinished.
        if (index >= candidates.size) {
            onState(false, "没有可播放的本地音频")
            return
        }
        val next = MediaPlayer()
        val prepared = try {
            next.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            next.setDataSource(context, candidates[index])
            // Preparation is asynchronous, so the player may have been replaced before this fires;
            // a stale player is released instead of started.
            next.setOnPreparedListener { prep ->
                if (player != prep) {
                    prep.release()
                    return@setOnPreparedListener
                }
                val volume = if (muted) 0f else 1f
                prep.setVolume(volume, volume)
                prep.start()
                onState(true, null)
            }
            next.setOnCompletionListener { done ->
                if (player != done) return@setOnCompletionListener
                player = null
                done.setOnCompletionListener(null)
                done.release()
                onState(false, null)
                onFinished()
            }
            true
        } catch (e: Exception) {
            false
        }
        if (prepared) {
            try {
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener; a stale player's errors are ignored.
                next.setOnErrorListener { failed, _, _ ->
                    if (player === failed) {
                        failed.setOnErrorListener(null)
                        failed.release()
                        player = null
                        playCandidate(person, candidates, index + 1, onState, onFinished)
                    }
                    true
                }
                // Assigned before prepareAsync so the identity checks in the prepared and error
                // listeners match this player.
                player = next
                next.prepareAsync()
                return
            } catch (e: Exception) {
                // Fall through and try the next candidate.
            }
        }
        // Setup failed for this URI, so the player is freed and the next index is tried; recursion
        // depth is bounded by the candidate count.
        next.release()
        if (player === next) player = null
        playCandidate(person, candidates, index + 1, onState, onFinished)
    }

    /**
     * The field is cleared first and each teardown step is wrapped, because a player in an error
     * or released state can throw on any of these calls.
     */
    private fun releasePlayer() {
        val active = player ?: return
        player = null
        runCatching { active.setOnPreparedListener(null) }
        runCatching { active.setOnCompletionListener(null) }
        runCatching { active.setOnErrorListener(null) }
        runCatching { if (active.isPlaying) active.stop() }
        runCatching { active.release() }
    }

    /**
     * Builds an android.resource URI from the package name and resource id.
     */
    private fun resourceUri(resId: Int): Uri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://${context.packageName}/$resId")
}
