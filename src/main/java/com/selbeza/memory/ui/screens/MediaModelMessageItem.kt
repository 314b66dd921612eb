/*
 * Shows one status message as a full-width, rounded, tinted block in a lazy list, and colors it as
 * an error or as normal text based on its wording.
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

internal class MediaModelMessageItem(
    private val text: String
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The color depends only on the text: if any of the three listed substrings appears
        // anywhere, it uses the theme's error color, and otherwise referenceBlue. The clip comes
        // before the background so the fill follows the rounded corners.
        Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(referenceBlueSoft).padding(12.dp), color = if (text.contains("失败") || text.contains("无效") || text.contains("尚未")) MaterialTheme.colorScheme.error else referenceBlue, style = MaterialTheme.typography.bodyMedium)
    }
}
