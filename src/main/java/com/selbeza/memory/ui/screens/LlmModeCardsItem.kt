/*
 * Shows two equal-width cards in a row for choosing between the built-in and user model modes.
 * Each click writes the caller's shared mode state and clears the shared message. Each card's
 * selected flag is recomputed from mode.value, so one card reads as selected at a time.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.domain.LlmMode

@Composable
internal fun LazyItemScope.LlmModeCardsItem(mode: MutableState<LlmMode>, message: MutableState<String?>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The lambda is remembered with no keys, so every recomposition reuses it along with the
        // state holders passed in the first composition.
        val selectBuiltIn = remember { {
            mode.value = LlmMode.BUILT_IN
            message.value = null
        }
        }
        ModeCard(
            title = "内置大模型",
            body = "家谱管理员维护",
            selected = mode.value == LlmMode.BUILT_IN,
            onClick = selectBuiltIn,
            modifier = Modifier.weight(1f),
        )
        val selectUser = remember { {
            mode.value = LlmMode.USER
            message.value = null
        }
        }
        ModeCard(
            title = "自己的大模型",
            body = "填写兼容 Key",
            selected = mode.value == LlmMode.USER,
            onClick = selectUser,
            modifier = Modifier.weight(1f),
        )
    }
}
