/*
 * Drives LlmSettingsScreen in user mode against an OpenAiStandInServer that accepts one key and
 * lists two models. The screen's test and fetch actions go through a real OpenAiCompatibleClient,
 * and every press of save is collected in saved so a test can check exactly what was stored.
 */
package com.selbeza.memory.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.domain.OpenAiCompatibleClient
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.OpenAiStandInServer
import com.selbeza.memory.ui.screens.LlmSettingsScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LLM settings screen, its test and fetch wired to OpenAiCompatibleClient and the OpenAI stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LlmSettingsScreenTest {
    /**
     * The server starts when the test instance is built, so baseUrl can include its port. JUnit
     * builds a new instance per test, giving each test its own server.
     */
    private val server = OpenAiStandInServer("sk-test", listOf("deepseek-chat", "qwen-plus"))
    private val baseUrl = "http://127.0.0.1:${server.start()}/v1/"
    private val saved = mutableListOf<LlmSettings>()

    @After
    fun stop() = server.stop()

    /**
     * Starts from the custom preset with this key and model. An empty model leaves testing
     * disabled until a model is picked.
     */
    private fun ComposeUiTest.show(key: String, model: String = "") {
        val client = OpenAiCompatibleClient()
        setContent {
            LlmSettingsScreen(
                initial = LlmSettings(LlmMode.USER, LlmPresets.custom.copy(baseUrl = baseUrl, apiKey = key, model = model)),
                builtInConfigured = true,
                builtInModel = "standin-chat",
                onSave = { saved += it },
                onTest = { client.testConnection(it) },
                onFetchModels = { client.listModels(it) },
                onBack = {},
            )
        }
    }

    @Test
    fun fetchPickTestAndSaveOwnModel() = runConfinedComposeUiTest {
        show("sk-test")
        // No model has been chosen yet, so testing is disabled.
        scrolledTo("测试连接").assertIsNotEnabled()
        scrolledTo("从上游获取模型").performClick()
        awaitText("已获取 2 个可用模型。")
        onNodeWithText("qwen-plus").performClick()
        // Picking a fetched model fills the model and enables testing.
        scrolledTo("测试连接").assertIsEnabled().performClick()
        awaitText("qwen-plus 已回复", substring = true)
        scrolledTo("保存").performClick()
        // A single save produces one entry, which carries the picked model.
        assertEquals(LlmMode.USER, saved.single().mode)
        assertEquals("qwen-plus", saved.single().userProvider.model)
        scrolledTo("已保存当前用户的模型设置")
    }

    @Test
    fun failuresPresetsAndBuiltIn() = runConfinedComposeUiTest {
        // The server rejects this key, so both fetching and testing fail, each with its own
        // message.
        show("sk-bad", "deepseek-chat")
        scrolledTo("从上游获取模型").performClick()
        awaitText("获取模型失败：", substring = true)
        scrolledTo("测试连接").performClick()
        awaitText("连接失败：", substring = true)

        scrolledTo("服务商")
        // The first matching node is the provider selector. Choosing a preset shows that preset's
        // base URL and leaves testing disabled again.
        onAllNodesWithText("自定义")[0].performClick()
        onNodeWithText("DeepSeek").performClick()
        onNodeWithText("https://api.deepseek.com/v1").assertExists()
        scrolledTo("测试连接").assertIsNotEnabled()

        scrolledTo("内置大模型").performClick()
        onNodeWithText("已配置官方服务：standin-chat", substring = true).assertExists()
        // In built-in mode testing is disabled, and saving stores BUILT_IN as the mode.
        scrolledTo("测试连接").assertIsNotEnabled()
        scrolledTo("保存").performClick()
        assertEquals(LlmMode.BUILT_IN, saved.single().mode)
    }
}
