/*
 * Draws the header block above the member form: a title line, a headline and an explanatory note,
 * each with its own theme colour and type style.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.referenceBlue

internal class GenealogyNameHeader(
    private val genealogyName: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A blank or whitespace-only name, such as "  ", falls back to the default title, so the
        // top line is never empty.
        val title = genealogyName.ifBlank { "家谱成员" }
        Text(
            title,
            color = referenceBlue,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            "保存后同步到家谱",
            color = paperInk,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "网页版和 App 会读取同一份人物档案。关系、配偶和子女关联不会在本次修改中被清空。",
            color = paperMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
