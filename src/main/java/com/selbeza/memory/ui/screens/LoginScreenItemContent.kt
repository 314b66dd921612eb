package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selbeza.memory.ui.components.LightStatusPill
import com.selbeza.memory.ui.theme.paperInk
import com.selbeza.memory.ui.theme.paperMuted
import com.selbeza.memory.ui.theme.referenceBlue
import com.selbeza.memory.ui.theme.referenceBlueSoft

/**
 * Receiver is LazyItemScope so this can be passed straight as a lazy list item. The card clips
 * before painting the background so the tint follows the 10dp corners, and pads after it so the
 * 15dp inset stays inside the tint.
 */
private val LoginScreenItemContent: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(referenceBlueSoft).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Null content description marks the icon as decorative, since the title next to it
            // carries the meaning for screen readers.
            Icon(Icons.Default.Lock, null, Modifier.size(19.dp), tint = referenceBlue)
            Spacer(Modifier.width(8.dp))
            Text("账号与模型安全", style = MaterialTheme.typography.titleMedium, color = paperInk)
        }
        Text("登录令牌加密保存在本机。APP 内置模型由家谱管理员在网页后台统一配置，手机端不会保存模型 API Key。", color = paperMuted, style = MaterialTheme.typography.bodyMedium)
        LightStatusPill("内置模型 · 管理员后台配置")
    }
}
