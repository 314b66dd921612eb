/*
 * Renders one form row of two equal-width fields for the years and the hometown, each bound to a
 * MutableState that the caller owns. Every edit is written straight back into that state, so the
 * caller always holds the current text.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 生卒年份 + 籍贯（两列表单行）。 */
class BirthHometownRowItem(
    private val years: MutableState<String>,
    private val hometown: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both boxes have weight 1f, so each takes half the width left after the 10.dp gap.
            // For example, in a 330dp row each box is 160dp wide.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                FormField("生卒年份", years.value, { years.value = it },
                    "1942 - 2018")
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                FormField("籍贯", hometown.value,
                    { hometown.value = it }, "浙江 · 湖州")
            }
        }
    }
}
