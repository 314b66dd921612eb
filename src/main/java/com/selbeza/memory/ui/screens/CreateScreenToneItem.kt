/*
 * Renders the tone and dialect text field as a lazy list item bound both ways to shared state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Tone and dialect input field. */
class CreateScreenToneItem(
    private val tone: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each edit writes straight back to the state that the caller owns.
        FormField("语气与口癖", tone.value, { tone.value = it }, "例如：温和、少言，偶尔说湖州话")
    }
}
