package com.selbeza.memory.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbeza.memory.ui.components.LightTextField
import com.selbeza.memory.ui.theme.paperSurface

/**
 * Each field writes straight into the caller's MutableState, so the caller owns and keeps the
 * values; the LazyItemScope receiver only limits this to lazy list items.
 */
@Composable
fun LazyItemScope.DistillationItemContent(
    biography: MutableState<String>,
    tone: MutableState<String>,
    catchphrases: MutableState<String>,
    favoriteFoods: MutableState<String>,
    hobbies: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paperSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        LightTextField("详细资料", biography.value, { biography.value = it }, "生平、家庭习惯、重要经历、常讲的事情", singleLine = false, minLines = 6)
        LightTextField("语气与说话方式", tone.value, { tone.value = it }, "例如：缓慢、少言，先问吃饭再问工作", singleLine = false, minLines = 2)
        // The text is kept as one raw string; the hint asks for 、 between entries, but nothing
        // here splits it.
        LightTextField("常用口头语", catchphrases.value, { catchphrases.value = it }, "多个词语用顿号分隔")
        LightTextField("喜爱美食", favoriteFoods.value, { favoriteFoods.value = it }, "红烧肉、酒酿圆子")
        LightTextField("爱好", hobbies.value, { hobbies.value = it }, "养兰花、听评弹")
    }
}
