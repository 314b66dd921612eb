package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.ConversationEngine

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ChatBar = Color(0xFFF7F7F7)
private val ChatLine = Color(0xFFD9D9D9)
private val ChatInk = Color(0xFF191919)
private val ChatMuted = Color(0xFF999999)

@Composable
private fun ChatHeader(
    person: MemoriamPerson,
    modelLabel: String,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    showBackButton: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(ChatBar)
            .border(0.5.dp, ChatLine)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showBackButton) {
            IconButton(
                onClick = onBack
            ) { Text("‹", color = ChatInk) }
        } else {
            // Keeps space where the back button would sit, so the title stays in place without it.
            Spacer(Modifier.width(44.dp))
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onOpenProfile),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = person.name,
                style = MaterialTheme.typography.titleMedium,
                color = ChatInk,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts are skipped so no stray separator appears. For example, a blank
            // relationship gives "model · AI 缅怀形象".
            val status = listOf(person.relationship, modelLabel, "AI 缅怀形象")
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(
                text = status,
                style = MaterialTheme.typography.labelMedium,
                color = ChatMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
        IconButton(
            onClick = onOpenProfile
        ) { Text("⋯", color = ChatInk) }
    }
}

private fun submit(
    visibleMessages: List<ChatMessage>,
    onMessagesChange: (List<ChatMessage>) -> Unit,
    conversationEngine: ConversationEngine,
    person: MemoriamPerson,
    inputState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    showActions: MutableState<Boolean>,
    focusManager: FocusManager,
    scope: CoroutineScope,
    rawInput: String
) {
    val text = rawInput.trim()
    // Input that is blank after trimming is dropped, and a second send is refused until the
    // pending reply has been appended.
    if (text.isEmpty() || sendingState.value) return
    val userMessage = ChatMessage(
        id = UUID.randomUUID().toString(),
        role = ChatRole.USER,
        text = text
    )
    // The reply is appended to this snapshot, not to the latest list, so any change made to the
    // messages while the reply is pending is overwritten when it lands.
    val updatedBeforeReply = visibleMessages + userMessage
    onMessagesChange(updatedBeforeReply)
    inputState.value = ""
    sendingState.value = true
    showActions.value = false
    focusManager.clearFocus()
    scope.launch {
        // Every reply waits at least 650 ms plus the engine's own time.
        delay(650)
        // Any failure from the engine becomes an uncertain assistant message. Its notice carries
        // the exception message, or a generic text when that is null, so the chat always gets a
        // reply.
        val reply = runCatching {
            conversationEngine.reply(
                ConversationRequest(
                    userMessage = text,
                    person = person,
                    recentMessages = updatedBeforeReply.takeLast(8)
                )
            )
        }.getOrElse {
            ConversationReply(
                text = "暂时没能连接到对话服务，请稍后再试。",
                uncertain = true,
                safetyNotice = it.message ?: "连接失败"
            )
        }
        onMessagesChange(
            updatedBeforeReply + ChatMessage(
                id = UUID.randomUUID().toString(),
                role = ChatRole.ASSISTANT,
                text = reply.text,
                evidenceIds = reply.evidenceIds,
                uncertain = reply.uncertain,
                safetyNotice = reply.safetyNotice,
                createdAt = "刚刚"
            )
        )
        // Cleared only after the reply is shown, which unlocks sending again.
        sendingState.value = false
    }
}
