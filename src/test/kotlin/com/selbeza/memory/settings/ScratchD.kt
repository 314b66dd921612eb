package com.selbeza.memory.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.ui.screens.LlmSettingsScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScratchD {
    @Test
    fun probe() = runComposeUiTest {
        var mode = LlmMode.USER
        System.err.println("PROBE start")
        setContent {
            LlmSettingsScreen(LlmSettings(mode, LlmPresets.custom), onSave = {}, onTest = { Result.success("") }, onFetchModels = { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { Thread.sleep(300) }; Result.failure(Exception("boom")) }, onBack = {})
        }
        mainClock.autoAdvance = false
        System.err.println("PROBE set")
        repeat(5) { mainClock.advanceTimeByFrame() }
        System.err.println("PROBE frames")
        mainClock.autoAdvance = true
        onNodeWithText("大模型连接").assertExists()
        System.err.println("PROBE builtin ok")
        System.err.println("PROBE test visible")
        scrolledTo("测试连接")
        System.err.println("PROBE scrolled")
        scrolledTo("从上游获取模型")
        System.err.println("PROBE scrolled2")
        onNodeWithText("从上游获取模型").performClick()
        System.err.println("PROBE clicked")
        awaitText("获取模型失败：boom")
        System.err.println("PROBE done")
    }
}
