/*
 * Renders the video model name input, bound both ways to videoModel, with MiniMax-H3 as the
 * placeholder.
 */
package com.selbeza.memory.ui.screens

import androidx.compose.runtime.Composable

import com.selbeza.memory.ui.components.LightTextField

@Composable
fun VideoModelFieldItem(
    videoModel: androidx.compose.runtime.MutableState<String>,
) = LightTextField("视频模型", videoModel.value, { videoModel.value = it }, "MiniMax-H3")
