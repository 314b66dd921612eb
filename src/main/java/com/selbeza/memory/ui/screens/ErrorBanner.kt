/*
 * Shows one message as a full-width, rounded, tinted text block inside a lazy list item. The text
 * is fixed when the banner is built and is drawn each time the instance is invoked within a
 * LazyItemScope.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ErrorBanner(
    private val text: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFF1EF))
                    .padding(12.dp),
                color = Color(0xFFB3261E),
                style = MaterialTheme.typography.bodyMedium
            )
        }
}
