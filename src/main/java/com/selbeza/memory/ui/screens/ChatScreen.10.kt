package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private val ChatLine = Color(0xFFD9D9D9)
private val ChatMuted = Color(0xFF999999)
private val ChatBubble = Color(0xFFFFFFFF)

/**
 * A tappable tile with a 50dp icon square above a short label.
 */
@Composable
private fun ChatActionTile(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(70.dp),
) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners. Padding
    // comes after, so the 3dp margin is still part of the touch area.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(0.5.dp, ChatLine, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the label text in the same clickable
            // column already names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color(0xFF555555))
        }
        // Long labels are cut to one line at the tile width, which defaults to 70dp.
        Text(
            text = label,
            color = ChatMuted,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
