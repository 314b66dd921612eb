/*
 * Shows one pill per PersonaSections entry in a horizontally scrollable row. The pill whose key
 * equals the shared section state is marked selected, and tapping a pill writes its key into that
 * state.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 人物画像分页标签：横向滚动的一行，点击切换当前分页。 */
@Composable
internal fun PersonaSectionTabsItem(
    section: MutableState<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each click lambda is remembered per state and key. Tapping the pill with key k sets
        // section.value to k, which recomposes the row and moves the selection there.
        PersonaSections.forEach { (key, label) ->
            ChoicePill(
                label,
                section.value == key,
                remember(section, key) { { section.value = key } }
            )
        }
    }
}
