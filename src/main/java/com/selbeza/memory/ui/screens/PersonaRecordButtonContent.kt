/*
 * Draws the inside of a record toggle as an icon, a 5 dp gap and a label, all chosen from one
 * boolean: true gives a stop icon with "停止", false a microphone with "录音". It only reads the
 * state, and the caller's click must flip it.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 文件：录音按钮
@Composable
internal fun RowScope.RecordButton(recordingState: MutableState<Boolean>) {
    // Reading recordingState.value here makes this composable recompose when the state changes, so
    // the icon and the label switch together.
    Icon(
        imageVector = if (recordingState.value) Icons.Default.Stop else Icons.Default.Mic,
        contentDescription = null,
        modifier = Modifier.size(17.dp)
    )
    Spacer(modifier = Modifier.width(5.dp))
    Text(
        text = if (recordingState.value) "停止" else "录音"
    )
}
