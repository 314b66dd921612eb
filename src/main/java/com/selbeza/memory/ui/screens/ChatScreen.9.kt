package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val ChatActionBackground = Color(0xFFF7F7F7)

// Compact layout puts the four tiles in two rows; otherwise they share a single row above the navigation bar.
@Composable
private fun ChatActionPanel(
    compact: Boolean,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onOpenProfile: () -> Unit,
    onArchive: () -> Unit
) {
    if (compact) {
        // Background is applied before padding so the padded area is filled too.
        Column(
            modifier = Modifier.fillMaxWidth().background(ChatActionBackground)
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives each of the two tiles half the row, so SpaceEvenly has no free
                // space left to spread here.
                ChatActionTile(Icons.Default.Call, "语音通话", onVoiceCall, modifier = Modifier.weight(1f))
                ChatActionTile(Icons.Default.Videocam, "视频通话", onVideoCall, modifier = Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                ChatActionTile(Icons.Default.Person, "人物档案", onOpenProfile, modifier = Modifier.weight(1f))
                ChatActionTile(Icons.AutoMirrored.Filled.MenuBook, "记忆档案", onArchive, modifier = Modifier.weight(1f))
            }
        }
    } else {
        // Background comes before navigationBarsPadding, so the panel colour reaches under the
        // system navigation bar, and the 16/18dp padding sits inside that inset. Only this wide
        // layout applies the inset.
        Row(
            modifier = Modifier.fillMaxWidth().background(ChatActionBackground).navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Without weights each tile keeps its own width and SpaceEvenly shares out the rest.
            // Keep the order and labels matching the compact rows.
            ChatActionTile(Icons.Default.Call, "语音通话", onVoiceCall)
            ChatActionTile(Icons.Default.Videocam, "视频通话", onVideoCall)
            ChatActionTile(Icons.Default.Person, "人物档案", onOpenProfile)
            ChatActionTile(Icons.AutoMirrored.Filled.MenuBook, "记忆档案", onArchive)
        }
    }
}
