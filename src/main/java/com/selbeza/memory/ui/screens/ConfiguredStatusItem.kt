package com.selbeza.memory.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selbeza.memory.domain.VideoModelSettings
import com.selbeza.memory.ui.theme.paperMuted

// List item telling whether the user's own video model account is configured.
internal fun configuredStatusItem(
    videoSettings: MutableState<VideoModelSettings>,
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = if (videoSettings.value.configured) "已配置你自己的 MiniMax H3。生成视频会按你的账号额度计费。"
        else "尚未配置。未配置时“生成数字人”会被明确阻止，不会使用平台共享账号。",
        style = MaterialTheme.typography.bodyMedium,
        color = if (videoSettings.value.configured) paperMuted else MaterialTheme.colorScheme.error
    )
}
