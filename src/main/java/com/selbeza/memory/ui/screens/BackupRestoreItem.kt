/*
 * Draws a lazy-list item with two equal-width buttons and a caption underneath. One button starts
 * a backup export and the other starts a restore, each through a launcher that the caller
 * supplies. Both buttons and the caption read the shared backupBusy state. While it is true,
 * clicks do nothing and the caption changes to a waiting message. This class only reads backupBusy
 * and never sets it.
 */
package com.selbeza.memory.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selbeza.memory.ui.components.LightOutlinedButton
import com.selbeza.memory.ui.theme.paperMuted

/**
 * The caller owns the launchers and backupBusy, and this item reads them on every composition.
 */
internal class BackupRestoreItem(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val genealogyName: String,
    private val restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val backupBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                LightOutlinedButton(
                    text = "备份家谱",
                    onClick = {
                        if (backupBusy.value) return@LightOutlinedButton
                        exportLauncher.launch(
                            "nianxiang-${genealogyName.ifBlank { "家谱" }}-备份.zip",
                        )
                    },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.CheckCircle
                )
                LightOutlinedButton(
                    text = "恢复家谱",
                    onClick = {
                        if (backupBusy.value) return@LightOutlinedButton
                        restoreLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
                    },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Info
                )
            }
            // Reading backupBusy.value during composition subscribes to it, so the caption
            // switches as soon as the state flips.
            Text(
                text = if (backupBusy.value) {
                    "正在处理家谱备份，请稍候…"
                } else {
                    "备份包含成员、亲属关系、缅怀/蒸馏档案和素材，不含私聊记录。恢复会新建一部家谱，不覆盖当前家谱。"
                },
                color = paperMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

}
