/*
 * Plays a person's own video on a muted loop and switches to a bundled raw clip when that video
 * fails, and shows a live camera preview tied to the screen's lifecycle. MemoryVideo keeps the
 * current source in Compose state. The VideoView update block loads a source only when it differs
 * from the view's tag, so an error that changes the source causes a recomposition and a reload.
 * Both composables read their caller callbacks through rememberUpdatedState, so late player or
 * camera callbacks reach the newest lambda. CameraPreview gets the camera provider asynchronously,
 * binds it on the main thread, and unbinds its preview on disposal.
 */
package com.selbeza.memory.ui.media

import android.graphics.Color as AndroidColor
import android.net.Uri
import android.widget.VideoView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selbeza.memory.R
import com.selbeza.memory.data.MemoriamPerson

/**
 * Portrait style 2, or an id containing "zhou", selects the zhou clip, and every other person gets
 * lin. For example, style 1 with id "p-zhou-1" still gets zhou.
 */
internal fun defaultVoiceResId(person: MemoriamPerson): Int = when {
    person.portraitStyle == 2 || person.id.contains("zhou") -> R.raw.voice_demo_zhou
    else -> R.raw.voice_demo_lin
}

/**
 * Uses the same test as defaultVoiceResId, so a person's avatar and voice always come from the
 * same pair.
 */
internal fun defaultAvatarResId(person: MemoriamPerson): Int = when {
    person.portraitStyle == 2 || person.id.contains("zhou") -> R.raw.avatar_demo_zhou
    else -> R.raw.avatar_demo_lin
}

@Composable
internal fun MemoryVideo(
    person: MemoriamPerson,
    modifier: Modifier = Modifier,
    onState: (Boolean, String?) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val fallback = remember(person.id, person.portraitStyle) {
        // Builds an android.resource URI from the numeric raw resource id, which VideoView can
        // open like any other URI.
        Uri.parse("android.resource://${context.packageName}/${defaultAvatarResId(person)}")
    }
    val defaultSource = remember(person.id, person.videoUri, fallback) {
        // A null or blank videoUri falls straight to the bundled clip. For example, "  " yields
        // the fallback string.
        person.videoUri?.takeIf(String::isNotBlank) ?: fallback.toString()
    }
    var source by remember(person.id, person.videoUri, fallback) { mutableStateOf(defaultSource) }
    // Starts true when the person has no video of their own, so a failing fallback is reported at
    // once instead of retrying the same clip.
    var fallbackReady by remember(person.id, person.videoUri, fallback) {
        mutableStateOf(person.videoUri.isNullOrBlank())
    }
    // Kept so onDispose can reach the view that the factory created.
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    val latestOnState by rememberUpdatedState(onState)

    DisposableEffect(person.id, person.videoUri) {
        onDispose {
            // Clearing the listeners stops late prepared or error callbacks from touching state
            // after disposal. Clearing the tag lets the update block load the next person's
            // source again, even when it is the same.
            videoView?.apply {
                setOnPreparedListener(null)
                setOnErrorListener(null)
                // runCatching keeps a failing stop from being thrown out of disposal.
                runCatching { stopPlayback() }
                tag = null
            }
        }
    }

    AndroidView(
        factory = { viewContext ->
            VideoView(viewContext).apply {
                setBackgroundColor(AndroidColor.BLACK)
                setZOrderOnTop(false)
                videoView = this
            }
        },
        modifier = modifier,
        update = { view ->
            if (view.tag == source) return@AndroidView
            view.tag = source

            view.setOnPreparedListener { player ->
                player.isLooping = true
                // Zero on both channels mutes playback.
                player.setVolume(0f, 0f)
                view.start()
                latestOnState(true, null)
            }
            // First failure switches to the bundled fallback; a second one is reported.
            view.setOnErrorListener { _, _, _ ->
                if (!fallbackReady) {
                    // Changing source triggers recomposition, and the update block sees it no
                    // longer matches the tag, so it loads the fallback.
                    fallbackReady = true
                    source = fallback.toString()
                } else {
                    latestOnState(false, "示例视频无法播放")
                }
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor fires completion.
                true
            }
            view.setVideoURI(Uri.parse(source))
            view.requestFocus()
        },
    )
}

@Composable
internal fun CameraPreview(
    frontCamera: Boolean,
    modifier: Modifier = Modifier,
    onStatus: (String?) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember {
        PreviewView(context).apply {
            // COMPATIBLE renders through a TextureView, which layers with other Compose content
            // like an ordinary view.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
            setBackgroundColor(AndroidColor.BLACK)
        }
    }
    val latestOnStatus by rememberUpdatedState(onStatus)

    DisposableEffect(lifecycleOwner, previewView, frontCamera) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener may run after disposal, and this flag makes it do nothing in that case.
        var active = true
        var boundProvider: ProcessCameraProvider? = null
        var boundPreview: Preview? = null

        cameraProviderFuture.addListener({
            if (!active) return@addListener
            try {
                val provider = cameraProviderFuture.get()
                boundProvider = provider
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                boundPreview = preview
                val preferred = if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                val fallback = if (frontCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
                // If binding the preferred lens throws, the other lens is tried. A failure there
                // falls into the catch below.
                val selected = runCatching { provider.bindToLifecycle(lifecycleOwner, preferred, preview) }
                    .getOrElse { provider.bindToLifecycle(lifecycleOwner, fallback, preview) }
                if (selected.cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    latestOnStatus(null)
                } else {
                    latestOnStatus(null)
                }
            } catch (error: Exception) {
                // A null or blank exception message is replaced by a fixed message.
                latestOnStatus(error.message?.takeIf(String::isNotBlank) ?: "摄像头无法启动")
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            active = false
            // Unbinds only this preview use case and leaves anything else bound to the provider
            // alone.
            boundPreview?.let { preview -> runCatching { boundProvider?.unbind(preview) } }
        }
    }

    // Returns the remembered view, so the same PreviewView and its surface provider persist across
    // recompositions.
    AndroidView(factory = { previewView }, modifier = modifier)
}
