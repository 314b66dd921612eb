package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatMessageKind
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.ui.components.PortraitArt

/**
 * This colour shares the name ChatBubble with the composable below. Kotlin resolves a call to the
 * function and a bare reference to this property.
 */
private val ChatBubble = Color(0xFFFFFFFF)
private val ChatInk = Color(0xFF191919)
private val ChatMuted = Color(0xFF999999)
private val ChatGreen = Color(0xFF95EC69)

// Draws one chat message: the person's portrait on the left for replies, the user's avatar on the right.
@Composable
private fun ChatBubble(
    message: ChatMessage,
    person: MemoriamPerson,
    playing: Boolean,
    loadingAudio: Boolean,
    onPlayVoice: () -> Unit,
) {
    // Any role other than USER is laid out as a reply, with the portrait on the left.
    val isUser = message.role == ChatRole.USER
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isUser) {
            PortraitArt(person, Modifier.size(34.dp).clip(RoundedCornerShape(4.dp)))
            Spacer(Modifier.width(8.dp))
        }
        // The bubble always takes 76% of the width it is offered, whatever the text length. The
        // corner nearest the avatar is square: top-start for replies, top-end for the user.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.76f)
                .clip(
                    RoundedCornerShape(
                        topStart = if (isUser) 5.dp else 0.dp,
                        topEnd = if (isUser) 0.dp else 5.dp,
                        bottomEnd = 5.dp,
                        bottomStart = 5.dp,
                    ),
                )
                .background(if (isUser) ChatGreen else ChatBubble)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            if (message.kind == ChatMessageKind.VOICE) {
                VoiceMessageContent(message, isUser, playing, loadingAudio, onPlayVoice)
                // A blank transcript is hidden, so a voice message can show only the player. A
                // transcript that is present is dimmed to 72% alpha.
                if (message.text.isNotBlank()) {
                    Text(
                        text = message.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = ChatInk.copy(alpha = 0.72f),
                        fontSize = 14.sp,
                    )
                }
            } else {
                Text(message.text, style = MaterialTheme.typography.bodyLarge, color = ChatInk)
            }
            if (!isUser && message.evidenceIds.isNotEmpty()) {
                // Only the first two ids are looked up, and ids with no match in the person's
                // evidence are skipped, so fewer than two chips can appear even when more ids
                // exist.
                message.evidenceIds.take(2).forEach { id ->
                    person.evidence.firstOrNull { it.id == id }?.let { evidence ->
                        Text(
                            text = "引用 · ${evidence.title}",
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFF1F1F1))
                                .padding(horizontal = 7.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = Color(0xFF6E6E6E),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The uncertainty note appears only on replies. A user message flagged uncertain shows
            // nothing.
            if (!isUser && message.uncertain) {
                Text("档案未记录，不作猜测", style = MaterialTheme.typography.labelMedium, color = ChatMuted, fontSize = 10.sp)
            }
            // The notice is shown for both roles, and only when it is non-null.
            message.notice?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelMedium,
                    color = ChatMuted,
                    fontSize = 10.sp,
                )
            }
        }
        if (isUser) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFD7D7D7)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = "我",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF777777),
                )
            }
        }
    }
}
