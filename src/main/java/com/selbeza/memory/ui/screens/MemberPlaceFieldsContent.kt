/*
 * Shows three place inputs in a fixed order: hometown, birth place, then burial place. Each field
 * displays its state's current value and replaces it with the whole new text on every edit.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

// Place-related text fields of the member edit form, each bound to its own state.
@Composable
internal fun MemberPlaceFieldsContent(
    ancestralHometown: MutableState<String>,
    birthPlace: MutableState<String>,
    burialPlace: MutableState<String>
) {
    LightTextField(
        label = "祖籍",
        value = ancestralHometown.value,
        onValueChange = remember(ancestralHometown) { { value: String -> ancestralHometown.value = value } },
        placeholder = "例如：浙江湖州",
    )
    LightTextField(
        label = "出生地",
        value = birthPlace.value,
        onValueChange = remember(birthPlace) { { value: String -> birthPlace.value = value } },
        placeholder = "例如：浙江湖州南浔",
    )
    // Each placeholder only shows a sample value. Whatever is typed, including an empty string, is
    // stored as it is, with no trimming or validation.
    LightTextField(
        label = "安葬地",
        value = burialPlace.value,
        onValueChange = remember(burialPlace) { { value: String -> burialPlace.value = value } },
        placeholder = "例如：湖州西山公墓",
    )
}
