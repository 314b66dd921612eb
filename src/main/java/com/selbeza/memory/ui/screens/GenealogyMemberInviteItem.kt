/*
 * Renders a full-width button that creates a genealogy invite through the suspend callback, plus a
 * note on how family members join. The caller owns the three state holders: creatingInvite drives
 * the label and blocks repeat taps, actionMessage receives error text, and invite receives the
 * created invite.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.domain.GenealogyInvite
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.PaperMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.GenealogyMemberInviteItem(
  scope: CoroutineScope,
  onCreateInvite: suspend () -> GenealogyInvite,
  creatingInvite: MutableState<Boolean>,
  actionMessage: MutableState<String?>,
  invite: MutableState<GenealogyInvite?>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    LightOutlinedButton(
      text = if (creatingInvite.value) "正在生成邀请码…" else "邀请家人加入家谱",
      onClick = {
        // Ignore taps while an invite is already being created
        if (!creatingInvite.value) {
          scope.launch {
            creatingInvite.value = true
            // Clears any earlier error so an old message is not shown during a new attempt.
            actionMessage.value = null
            // On failure the previous invite value is left unchanged, and an exception with no
            // message falls back to a default error text.
            runCatching { onCreateInvite() }
              .onSuccess { invite.value = it }
              .onFailure { actionMessage.value = it.message ?: "生成邀请码失败" }
            // Runs after either outcome, because runCatching does not rethrow, so the button is
            // re-enabled after success or failure.
            creatingInvite.value = false
          }
        }
      },
      modifier = Modifier.fillMaxWidth(),
      icon = Icons.Default.AccountTree,
    )
    Text(
      "家人用各自账号登录后输入邀请码即可加入，默认只读；聊天记录按账号独立保存。",
      color = PaperMuted,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
