/*
 * Renders a full-screen profile for one remembered person: a video fills the background, a
 * gradient darkens its top and bottom, and controls float over both edges. Every button and tile
 * only invokes a lambda supplied by the caller, so navigation and editing happen outside this
 * screen. The only local state is a playing flag and an error text, which MemoryVideo reports
 * through its onState callback. They set the status line's color and choose the footer caption.
 * Three private composables draw the tags, the call buttons and the manage tiles.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.media.MemoryVideo
import com.selbeza.memory.ui.theme.mist
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.sage

@Composable
fun ProfileScreen(
    person: MemoriamPerson,
    onBack: () -> Unit,
    onChat: () -> Unit,
    onVoiceCall: () -> Unit,
    onVideoCall: () -> Unit,
    onArchive: () -> Unit,
    onEdit: () -> Unit,
    onManageMedia: () -> Unit,
    onDistill: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on person.id and videoUri, so switching person or video resets the flag to false
    // rather than carrying over the previous video's playing state.
    var videoPlaying by remember(person.id, person.videoUri) { mutableStateOf(false) }
    // Same keys as the flag above, so an error from a previous video is cleared when the person or
    // video changes.
    var videoError by remember(person.id, person.videoUri) { mutableStateOf<String?>(null) }
    // A non-null videoUri means the user supplied footage ("用户影像"); otherwise the built-in sample
    // footage label is used. The label feeds both the status line and the footer caption.
    val sourceLabel = when {
        person.videoUri != null -> "用户影像"
        else -> "内置示例影像"
    }
    // Box children draw in declaration order: video first, gradient over it, then the controls on
    // top. The black background shows until the video renders.
    Box(modifier = modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The onState callback writes both values into the remembered state, which recomposes the
        // status color and the footer caption.
        MemoryVideo(
            person = person,
            modifier = Modifier.fillMaxSize(),
            onState = { playing, error ->
                videoPlaying = playing
                videoError = error
            },
        )
        // The scrim is 42% black at the top, clear from 38% to 62% of the height, then reaches 92%
        // black at the bottom. This keeps the white text of both bars readable while the middle of
        // the video stays unobscured.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = .42f),
                        .38f to Color.Transparent,
                        .62f to Color.Transparent,
                        1f to Color.Black.copy(alpha = .92f),
                    ),
                ),
        )
        // statusBarsPadding keeps the back and edit buttons below the system status bar when
        // drawing edge to edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The modifiers clip before the background, so the translucent fill is drawn as a 42dp
            // circle.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = .42f)),
            ) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            // The weighted spacer takes all free width, pushing the edit button to the far right
            // even though the row arranges from the start.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onEdit,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.textButtonColors(containerColor = Color.Black.copy(alpha = .42f), contentColor = Color.White),
            ) { Text("编辑档案") }
        }
        // The panel is anchored to the bottom of the Box. navigationBarsPadding lifts it above the
        // system navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ProfilePill(label = "AI 缅怀形象", icon = Icons.Default.AutoAwesome, onClick = onManageMedia)
                // This pill shows person.origin.label and opens editing, the same action as the
                // top-right button and the first manage tile.
                ProfilePill(label = person.origin.label, icon = Icons.Default.Edit, onClick = onEdit)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = person.name,
                    color = Color.White,
                    style = MaterialTheme.typography.displayLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Relationship, years and hometown are joined with middle dots on one line and cut
                // with an ellipsis when too long.
                Text(
                    text = "${person.relationship} · ${person.years} · ${person.hometown}",
                    color = Color.White.copy(alpha = .8f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = person.summary,
                    color = Color.White.copy(alpha = .74f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // All three buttons have weight 1f, so each gets a third of the width left after the
            // two 10dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ProfileCallAction(
                    icon = Icons.Default.ChatBubbleOutline,
                    label = "文字交流",
                    modifier = Modifier.weight(1f),
                    primary = true,
                    onClick = onChat,
                )
                ProfileCallAction(
                    icon = Icons.Default.Call,
                    label = "语音",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    onClick = onVoiceCall,
                )
                ProfileCallAction(
                    icon = Icons.Default.VideoCall,
                    label = "影像",
                    modifier = Modifier.weight(1f),
                    primary = false,
                    onClick = onVideoCall,
                )
            }
            // Each model id is checked for null on its own: null gives a pending word, non-null
            // gives "已建立". For example, with no videoUri and only digitalHumanId set, the text is
            // "内置示例影像 · 形象已建立 · 声音待克隆 · 人格待蒸馏".
            val status = "$sourceLabel · 形象${if (person.digitalHumanId == null) "待生成" else "已建立"} · " +
                "声音${if (person.voiceModelId == null) "待克隆" else "已建立"} · " +
                "人格${if (person.personalityModelId == null) "待蒸馏" else "已建立"}"
            // Whenever a video error is present, the text turns pale red (0xFFFFB4AB). The text
            // itself stays the status line; the error message appears only in the footer caption.
            Text(
                text = status,
                color = if (videoError == null) Color.White.copy(alpha = .7f) else Color(0xFFFFB4AB),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Four equally weighted tiles split the width after three 8dp gaps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ProfileManageAction(Icons.Default.Edit, "编辑档案", Modifier.weight(1f), onEdit)
                ProfileManageAction(Icons.Default.AutoAwesome, "形象声音", Modifier.weight(1f), onManageMedia)
                ProfileManageAction(Icons.Default.Psychology, "人格蒸馏", Modifier.weight(1f), onDistill)
                ProfileManageAction(Icons.AutoMirrored.Filled.MenuBook, "记忆档案", Modifier.weight(1f), onArchive)
            }
            // Playing is checked first, so the looping message wins even if an error is also set.
            // Otherwise the error text is shown, and with no error the loading message is shown.
            Text(
                text = when {
                    videoPlaying -> "循环播放${sourceLabel}。示例素材不代表本人。"
                    else -> videoError ?: "正在载入${sourceLabel}。示例素材不代表本人。"
                },
                color = Color.White.copy(alpha = .58f),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
            )
        }
    }
}

/**
 * Small rounded tag used for the two chips above the name. The chip is clickable, with a sage icon
 * and a white label on translucent black.
 */
@Composable
private fun ProfilePill(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the 6dp
    // corners. Padding comes last, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = .42f))
            .border(1.dp, Color.White.copy(alpha = .18f), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription because the label next to it already names the
        // action.
        Icon(icon, contentDescription = null, tint = sage, modifier = Modifier.size(15.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Fixed 48dp-high button for the chat, voice and video actions; its width comes from the caller's
 * modifier. When primary is true, the fill and border become sage and the icon and text become
 * dark green (0xFF10251F). Otherwise the fill is translucent black with a faint white border and
 * white content.
 */
@Composable
private fun ProfileCallAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (primary) sage else Color.Black.copy(alpha = .42f))
            .border(1.dp, if (primary) sage else Color.White.copy(alpha = .18f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = if (primary) Color(0xFF10251F) else Color.White, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(5.dp))
        Text(label, color = if (primary) Color(0xFF10251F) else Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/**
 * Vertical tile with the icon above the label, 58dp high, on a 10% white fill. The width comes
 * from the weight passed in by the caller.
 */
@Composable
private fun ProfileManageAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier = modifier
            .height(58.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White.copy(alpha = .1f))
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = referenceBlue.copy(alpha = .95f), modifier = Modifier.size(18.dp))
        Spacer(Modifier.height(3.dp))
        // The label is limited to one line with TextOverflow.Clip, so a label wider than its tile
        // is cut at the edge without an ellipsis.
        Text(label, color = mist, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Clip, fontWeight = FontWeight.Medium)
    }
}
