/*
 * Draws the inline waiting row shown in the chat list while a reply is pending: a small grey
 * spinner beside a status label. Both states are read during composition, so the label updates as
 * the seconds counter ticks.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.VoiceProcessingItem(
    voiceProcessing: MutableState<Boolean>,
    voiceProcessingSeconds: MutableIntState
) {
    // The 40 dp start padding indents the row.
    Row(Modifier.padding(start = 40.dp, top = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color(0xFF7C7C7C), strokeWidth = 1.5.dp)
        Text(
            text = when {
                // The slow-service note is added only from 45 seconds on; at 44 it shows just the
                // counter, at 45 the counter plus the "slow response, please wait" text.
                voiceProcessing.value && voiceProcessingSeconds.intValue >= 45 ->
                    "正在识别语音并组织回复… ${voiceProcessingSeconds.intValue} 秒，服务响应较慢，请稍候"
                // Below 45 seconds it shows "recognizing speech and composing reply" with the
                // elapsed seconds. When voiceProcessing is false, a fixed "looking through the
                // archive" label shows and the counter is ignored.
                voiceProcessing.value ->
                    "正在识别语音并组织回复… ${voiceProcessingSeconds.intValue} 秒"
                else -> "正在翻看档案"
            },
            color = ChatMuted,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
