package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.ChatMessage

private val ChatInk = Color(0xFF191919)

// Voice message bubble content: play/stop button, waveform and duration label.
@Composable
private fun VoiceMessageContent(
    message: ChatMessage,
    isUser: Boolean,
    playing: Boolean,
    loading: Boolean,
    onPlay: () -> Unit
) {
    // Duration is rounded to the nearest second.
    val durationText = when {
        // Integer division after adding 500 rounds half up: 1499 ms shows 1″, 1500 ms shows 2″,
        // and anything under 500 ms shows 0″.
        message.durationMs > 0 -> "${(message.durationMs + 500) / 1000}″"
        // A playing hint appears only when the duration is unknown (zero or negative).
        playing -> "播放中"
        else -> "语音"
    }
    // Taps are disabled while loading, so onPlay cannot fire again before the spinner clears.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .clickable(enabled = !loading, onClick = onPlay),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = if (isUser) 0.58f else 0.9f)),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the play/stop icon, so the button shows only one state at a
            // time.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = ChatInk,
                    strokeWidth = 1.5.dp
                )
            } else {
                // The content description follows the icon, so screen readers announce the action
                // a tap will take.
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    if (playing) "停止播放" else "播放语音",
                    modifier = Modifier.size(18.dp),
                    tint = ChatInk
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        VoiceWaveform(active = playing, isUser = isUser)
        Spacer(Modifier.width(8.dp))
        Text(
            durationText,
            color = ChatInk.copy(alpha = 0.62f),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

// Static bar waveform; taller bars while the message is playing.
@Composable
private fun VoiceWaveform(active: Boolean, isUser: Boolean) {
    // Both states keep six bars, so the waveform stays 6 × 2.5 + 5 × 3 = 30 dp wide and the row
    // does not shift when playback toggles.
    val heights = if (active) listOf(8.dp, 17.dp, 25.dp, 15.dp, 21.dp, 11.dp)
    else listOf(7.dp, 12.dp, 18.dp, 11.dp, 16.dp, 8.dp)
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        heights.forEach { height ->
            Box(
                Modifier
                    .width(2.5.dp)
                    .height(height)
                    .clip(CircleShape)
                    .background(ChatInk.copy(alpha = if (isUser) 0.72f else 0.58f))
            )
        }
    }
}
