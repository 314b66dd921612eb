/*
 * Renders the catchphrase text field as a lazy list item bound both ways to shared state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Signature phrase input field. */
class CreateScreenCatchphraseItem(
    private val catchphrase: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each edit writes straight back to the state, so the owner always reads the current text.
        FormField("常用口头语", catchphrase.value, { catchphrase.value = it }, "例如：慢慢来")
    }
}
