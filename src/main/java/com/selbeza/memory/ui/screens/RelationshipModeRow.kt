/*
 * Shows two choice pills that switch a caller-owned mode string between "genealogy" and
 * "description". Tapping either pill sets the mode and also clears the shared resolution and
 * error, so no result or message from the previous mode stays on screen after a switch.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.RelationshipResolution

@Composable
internal fun LazyItemScope.RelationshipModeRow(
    mode: MutableState<String>,
    resolution: MutableState<RelationshipResolution?>,
    error: MutableState<String?>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each pill's selected flag is an exact string comparison, so any other mode value leaves
        // both pills unselected.
        ChoicePill(
            label = "从家谱选择我",
            selected = mode.value == "genealogy",
            onClick = {
                mode.value = "genealogy"
                resolution.value = null
                error.value = null
            }
        )

        ChoicePill(
            label = "我自己描述",
            selected = mode.value == "description",
            onClick = {
                mode.value = "description"
                resolution.value = null
                error.value = null
            }
        )
    }
}
