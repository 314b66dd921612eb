/*
 * Renders the API key input bound to videoKey and masked as a password; the placeholder switches
 * on videoSettings.configured, telling the user a blank entry keeps the existing key.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.selbeza.memory.domain.VideoModelSettings
import com.selbeza.memory.ui.components.LightTextField

@Composable
fun VideoKeyFieldItem(
    videoKey: androidx.compose.runtime.MutableState<String>,
    videoSettings: androidx.compose.runtime.MutableState<VideoModelSettings>,
) = LightTextField(
    "API 密钥",
    videoKey.value,
    { videoKey.value = it },
    if (videoSettings.value.configured) "已配置，留空表示不修改" else "输入你自己的 MiniMax API 密钥",
    visualTransformation = PasswordVisualTransformation(),
)
