package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val ChatLine = Color(0xFFD9D9D9)
internal val ChatInk = Color(0xFF191919)
internal val ChatMuted = Color(0xFF999999)

/**
 * Recording state is owned by the caller. This composable only renders the flags it receives.
 */
@Composable
private fun PressToTalkButton(
    recording: Boolean,
    recordingSeconds: Int,
    processing: Boolean,
    enabled: Boolean,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pressing starts recording; releasing finishes it, a cancelled gesture discards it.
    val gesture = Modifier.pointerInput(enabled) {
        // The enabled key restarts this block whenever enabled changes, so disabling takes effect
        // mid-screen. When disabled, no gesture handling is installed.
        if (!enabled) return@pointerInput
        // Every press calls onStart once and then exactly one of onFinish or onCancel.
        awaitEachGesture {
            // The press counts even if another handler already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            onStart()
            // Returns null when the pointer leaves the button's bounds or the up event is
            // consumed, so dragging off the button discards the recording instead of sending it.
            val up = waitForUpOrCancellation()
            if (up != null) {
                onFinish()
            } else {
                onCancel()
            }
        }
    }
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (recording) Color(0xFFFFE3DE) else Color.White)
            .border(1.dp, if (recording) Color(0xFFE36B5D) else ChatLine, RoundedCornerShape(6.dp))
            .then(gesture)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (recording) Color(0xFFD95345) else ChatMuted),
            )
            Text(
                text = when {
                    // Processing outranks recording for the label only. Colors and weight still
                    // follow recording.
                    processing -> "正在识别语音并组织回复…"
                    recording -> "松开发送 · ${recordingSeconds} 秒"
                    else -> "按住 说话"
                },
                color = if (recording) Color(0xFF9D382E) else ChatInk,
                fontWeight = if (recording) FontWeight.Medium else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
