package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ChatBar = Color(0xFFF7F7F7)
private val ChatLine = Color(0xFFD9D9D9)
private val ChatInk = Color(0xFF191919)
private val ChatMuted = Color(0xFF999999)
private val ChatGreen = Color(0xFF95EC69)
private val ChatGreenPressed = Color(0xFF89DF5F)

@Composable
private fun ChatInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    sending: Boolean,
    voiceMode: Boolean,
    recording: Boolean,
    recordingSeconds: Int,
    voiceProcessing: Boolean,
    showActions: Boolean,
    onToggleVoiceMode: () -> Unit,
    onRecordStart: () -> Unit,
    onRecordFinish: () -> Unit,
    onRecordCancel: () -> Unit,
    onSend: () -> Unit,
    onToggleActions: () -> Unit,
    compact: Boolean
) {
    // Compact mode shrinks padding, button sizes, icon sizes and font sizes together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChatBar)
            .border(0.5.dp, ChatLine)
            .padding(horizontal = if (compact) 4.dp else 8.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Voice mode cannot be switched while a message is sending or a voice clip is being
        // processed.
        IconButton(
            onClick = onToggleVoiceMode,
            modifier = Modifier
                .size(if (compact) 34.dp else 40.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFF8A8A8A), CircleShape),
            enabled = !sending && !voiceProcessing
        ) {
            Icon(
                imageVector = if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                contentDescription = if (voiceMode) "切换到文字输入" else "切换到语音消息",
                modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                tint = ChatInk
            )
        }
        Spacer(modifier = Modifier.width(if (compact) 4.dp else 7.dp))
        if (voiceMode) {
            // The talk button receives the same enabled rule as the toggle, so nothing can be
            // recorded while sending or processing.
            PressToTalkButton(
                recording = recording,
                recordingSeconds = recordingSeconds,
                voiceProcessing = voiceProcessing,
                enabled = !sending && !voiceProcessing,
                onRecordStart = onRecordStart,
                onRecordFinish = onRecordFinish,
                onRecordCancel = onRecordCancel,
                modifier = Modifier.weight(1f)
            )
        } else {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = if (compact) 34.dp else 40.dp, max = 96.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White)
                    .padding(horizontal = if (compact) 8.dp else 11.dp, vertical = if (compact) 7.dp else 10.dp),
                textStyle = TextStyle(
                    color = ChatInk,
                    fontSize = if (compact) 14.sp else 16.sp,
                    lineHeight = if (compact) 19.sp else 22.sp
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                maxLines = 4,
                cursorBrush = SolidColor(ChatInk),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder is drawn first so the text field and its cursor sit
                        // above it; it disappears on the first character.
                        if (value.isEmpty()) {
                            Text(
                                text = "发消息…",
                                color = ChatMuted,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        innerTextField()
                    }
                }
            )
            // Whitespace-only text shows no send button.
            if (!value.isBlank()) {
                Spacer(modifier = Modifier.width(if (compact) 4.dp else 6.dp))
                IconButton(
                    onClick = onSend,
                    modifier = Modifier
                        .size(if (compact) 34.dp else 40.dp)
                        .clip(CircleShape)
                        .background(if (sending) ChatGreenPressed.copy(alpha = 0.5f) else ChatGreen),
                    enabled = !sending
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "发送",
                        modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                        tint = ChatInk
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(if (compact) 3.dp else 5.dp))
        // More actions are blocked only during recording or processing, not while sending.
        IconButton(
            onClick = onToggleActions,
            modifier = Modifier
                .size(if (compact) 34.dp else 40.dp)
                .clip(CircleShape)
                .border(1.dp, Color(0xFF8A8A8A), CircleShape),
            enabled = !recording && !voiceProcessing
        ) {
            Icon(
                imageVector = if (showActions) Icons.Filled.Close else Icons.Filled.Add,
                contentDescription = if (showActions) "收起操作" else "更多操作",
                modifier = Modifier.size(if (compact) 19.dp else 23.dp),
                tint = ChatInk
            )
        }
    }
}

@Composable
private fun MessageInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    isSending: Boolean
) {
    // The whole field is disabled while sending, so the text cannot change until the send
    // completes.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text("Say nothing, just log persistence.") },
        singleLine = true,
        enabled = !isSending,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { onSend() }),
        shape = RoundedCornerShape(28.dp),
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = {
            IconButton(
                onClick = onSend,
                enabled = !isSending
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送"
                )
            }
        }
    )
}

@Composable
private fun PressToTalkButton(
    recording: Boolean,
    recordingSeconds: Int,
    voiceProcessing: Boolean,
    enabled: Boolean,
    onRecordStart: () -> Unit,
    onRecordFinish: () -> Unit,
    onRecordCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The callbacks are read through these holders at event time, so a recomposition with new
    // lambdas takes effect without them being pointerInput keys.
    val currentOnRecordStart = rememberUpdatedState(onRecordStart)
    val currentOnRecordFinish = rememberUpdatedState(onRecordFinish)
    val currentOnRecordCancel = rememberUpdatedState(onRecordCancel)
    // onClick does nothing; recording is driven only by the gesture loop below, and the Button
    // supplies looks and the disabled state.
    Button(
        onClick = {},
        modifier = modifier
            .height(52.dp)
            .pointerInput(recording, voiceProcessing, enabled) {
                awaitEachGesture {
                    // requireUnconsumed = false still sees a down that the Button's own click
                    // handling may already have consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A touch while disabled is ignored for the whole gesture, so neither start
                    // nor finish nor cancel fires.
                    if (!enabled) return@awaitEachGesture
                    // Each gesture that starts recording ends in exactly one call: cancel or
                    // finish.
                    currentOnRecordStart.value()
                    val pointerId = down.id
                    var finished = false
                    do {
                        val event = awaitPointerEvent()
                        // The pointer that pressed first is tracked; if it is missing from an
                        // event, the first change stands in for it.
                        val pointer = event.changes.firstOrNull { it.id == pointerId }
                            ?: event.changes.firstOrNull()
                        // An event without changes leaves the loop running until a later event
                        // ends it.
                        if (pointer != null) {
                            // Leaving the button bounds in any direction while still pressed
                            // cancels. The loop stops there, so a later release does not also
                            // finish.
                            if (pointer.pressed &&
                                (pointer.position.x < 0f || pointer.position.x > size.width ||
                                    pointer.position.y < 0f || pointer.position.y > size.height)
                            ) {
                                finished = true
                                currentOnRecordCancel.value()
                            } else if (!pointer.pressed) {
                                finished = true
                                currentOnRecordFinish.value()
                            }
                        }
                    } while (!finished)
                }
            },
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (recording) Color(0xFFC94B42) else Color.White,
            contentColor = if (recording) Color.White else ChatInk,
            disabledContainerColor = Color(0xFFE8E8E0),
            disabledContentColor = ChatMuted
        ),
        shape = RoundedCornerShape(8.dp),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
    ) {
        // Processing takes priority over recording, so the label never shows a timer once
        // recognition has begun.
        val label = when {
            voiceProcessing -> "语音识别中…"
            recording -> "正在录音，松开发送，上移取消 ${recordingSeconds}s"
            else -> "按住说"
        }
        Icon(
            imageVector = if (recording) Icons.Filled.GraphicEq else Icons.Filled.Mic,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
