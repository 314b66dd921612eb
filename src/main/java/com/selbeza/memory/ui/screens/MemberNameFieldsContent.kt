/*
 * Shows six one-line text inputs in a fixed order. Each input reads its text from a MutableState
 * that the caller owns, and each edit writes the whole new text straight back into that same
 * state. The caller therefore sees every change without passing a callback of its own. This
 * composable keeps no state of its own.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

// Name-related text fields of the member edit form, each bound to its own state.
@Composable
internal fun MemberNameFieldsContent(
    formerName: MutableState<String>,
    courtesyName: MutableState<String>,
    generationChar: MutableState<String>,
    ethnicity: MutableState<String>,
    maritalStatus: MutableState<String>,
    adoptedBy: MutableState<String>
) {
    // The setter lambda is remembered with the state object as its key. Recomposing after each
    // keystroke reuses the same function instance, and passing a different MutableState builds a
    // new lambda that writes to it.
    LightTextField(
        label = "曾用名",
        value = formerName.value,
        onValueChange = remember(formerName) { { value: String -> formerName.value = value } },
        placeholder = "没有可留空",
    )
    LightTextField(
        label = "字号",
        value = courtesyName.value,
        onValueChange = remember(courtesyName) { { value: String -> courtesyName.value = value } },
        placeholder = "字、号或别号",
    )
    LightTextField(
        label = "字辈",
        value = generationChar.value,
        onValueChange = remember(generationChar) { { value: String -> generationChar.value = value } },
        placeholder = "例如：德",
    )
    LightTextField(
        label = "民族",
        value = ethnicity.value,
        onValueChange = remember(ethnicity) { { value: String -> ethnicity.value = value } },
        placeholder = "例如：汉族",
    )
    LightTextField(
        label = "婚姻状况",
        value = maritalStatus.value,
        onValueChange = remember(maritalStatus) { { value: String -> maritalStatus.value = value } },
        placeholder = "例如：已婚",
    )
    // Like the former-name field, this placeholder tells the user the field may be left empty.
    // Nothing here rejects or trims an empty string.
    LightTextField(
        label = "过继",
        value = adoptedBy.value,
        onValueChange = remember(adoptedBy) { { value: String -> adoptedBy.value = value } },
        placeholder = "没有可留空",
    )
}
