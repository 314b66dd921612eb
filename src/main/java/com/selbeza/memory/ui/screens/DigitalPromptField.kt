/*
 * Shows an optional multi-line text field bound straight to a caller-owned MutableState, so
 * whoever holds that state reads the typed prompt later.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.ui.components.LightTextField

@Composable
internal fun LazyItemScope.DigitalPromptField(
    digitalPrompt: MutableState<String>,
) {
    // Each edit overwrites digitalPrompt.value and the field reads it back, so the state is the
    // only copy of the text. singleLine = false with minLines = 2 lets the prompt wrap.
    LightTextField(
        label = "\u751f\u6210\u63d0\u793a\uff08\u53ef\u9009\uff09",
        value = digitalPrompt.value,
        onValueChange = { digitalPrompt.value = it },
        placeholder = "\u4f8b\u5982\uff1a\u7a7f\u6df1\u8272\u4e2d\u5c71\u88c5\uff0c\u5750\u5728\u8001\u5c4b\u7a97\u8fb9\uff0c\u5e73\u9759\u5730\u770b\u5411\u955c\u5934",
        singleLine = false,
        minLines = 2
    )
}
