/*
 * Renders one message string as a full-width rounded box with a soft blue background. The text is
 * drawn in the theme's error color when the string begins with either of two fixed prefixes, and
 * in blue otherwise.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

@Composable
internal fun LazyItemScope.LlmMessageItem(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(referenceBlueSoft)
            .padding(12.dp),
        color = if (text.startsWith("连接失败") || text.startsWith("获取模型失败")) {
            MaterialTheme.colorScheme.error
        } else {
            referenceBlue
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}
