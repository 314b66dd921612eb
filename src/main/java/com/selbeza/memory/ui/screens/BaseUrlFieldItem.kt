/*
 * Returns a lazy-list item that binds a labelled text field to the caller's MutableState, so the
 * video API base URL is edited in place.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selbeza.memory.ui.components.LightTextField

// List item editing the base URL of the video model API.
internal fun baseUrlFieldItem(
    videoBaseUrl: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    LightTextField(
        label = "API 地址",
        value = videoBaseUrl.value,
        onValueChange = remember {
            {
                    // Wrapped in remember, so recompositions reuse this one handler, which writes
                    // each edit straight into the state.
                    it: String ->
                videoBaseUrl.value = it
            }
        },
        placeholder = "https://api.minimaxi.com/v1",
    )
}
