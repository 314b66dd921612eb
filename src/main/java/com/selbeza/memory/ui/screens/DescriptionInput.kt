/*
 * Shows a multi-line text field for describing a relationship and a button that passes that text
 * to resolve. All state sits in MutableState holders supplied by the caller, so this UI and the
 * resolve call share the description, busy flag, error and result.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.RelationshipResolution
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.components.LightTextField

/**
 * Holds no state of its own; it wires the injected holders and the suspend onResolve callback to
 * the composables.
 */
internal class DescriptionInput(
    private val description: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onResolve: suspend (String, String) -> RelationshipResolution,
    private val resolution: MutableState<RelationshipResolution?>,
    private val resolving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun Draw() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each keystroke writes into description, so the button's enabled check recomposes
            // with the current text.
            LightTextField(
                label = "描述你与对方的关系",
                value = description.value,
                onValueChange = { description.value = it },
                placeholder = "例如：他是我爷爷；我是他的孙子；他是我父亲的哥哥",
                singleLine = false,
                maxLines = 3,
            )
            // Label and enabled both read resolving, so they change together; the button is
            // disabled while the text is blank or a resolution is running.
            LightOutlinedButton(
                text = if (resolving.value) "正在理解这段关系…" else "解析这段关系",
                onClick = { resolve(scope, resolving, error, onResolve, resolution, "", description.value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = description.value.isNotBlank() && !resolving.value,
            )
        }
    }
}
