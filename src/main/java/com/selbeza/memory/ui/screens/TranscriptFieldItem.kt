/*
 * Binds an optional, multi-line transcript field, at least three lines tall, to the shared
 * transcript state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbeza.memory.ui.components.LightTextField

/** 原声文字稿输入框。 */
@Composable
internal fun TranscriptFieldItem(transcript: MutableState<String>) {
    LightTextField(
        "原声文字稿（可选，能提高蒸馏质量）",
        transcript.value,
        {
            // Each edit is written straight into the shared state, which recomposes the field.
            transcript.value = it
        },
        "把这段录音说的话写在这里",
        singleLine = false,
        minLines = 3
    )
}
