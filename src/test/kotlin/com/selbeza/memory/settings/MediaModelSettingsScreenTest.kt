/*
 * Drives MediaModelSettingsScreen under Robolectric against a GenealogyStandInServer kept in a
 * temporary folder, using a session logged in to its one account. Tests reach fields and buttons
 * by scrolling, type keys, click save or test, and wait for the screen's messages. They then read
 * the settings back through the same GenealogyApiClient to check that the server holds what the
 * screen saved. The server and session are lazy, so the first use of session starts the server and
 * logs in, and stop shuts the server down after each test.
 */
package com.selbeza.memory.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.ui.screens.MediaModelSettingsScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account's voice and digital-human model settings against the genealogy stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MediaModelSettingsScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Lazy because folder.root can only be read once the TemporaryFolder rule has created the
     * folder.
     */
    private val server by lazy { GenealogyStandInServer(folder.root, 0, listOf("lin:pw123")).start() }
    private val api = GenealogyApiClient()
    /**
     * The credentials match the one account entry given to the server, and baseUrl is only known
     * after it has started.
     */
    private val session by lazy { loginSession(api, server.baseUrl, "lin", "pw123") }

    @After
    fun stop() = server.stop()

    /**
     * Scrolls first because the list composes only visible rows. The node must also have a
     * set-text action, so a label with the same text is not typed into.
     */
    private fun ComposeUiTest.typeInto(placeholder: String, text: String) {
        scrolledTo(placeholder)
        onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text)
    }

    private fun ComposeUiTest.show(session: GenealogySession) =
        setContent { MediaModelSettingsScreen(session, api, onBack = {}) }

    @Test
    fun loadsThenSavesAndTestsOwnVoiceAndVideoModels() = runConfinedComposeUiTest {
        show(session)
        awaitText("可用 · standin-tts")
        scrolledTo("测试声音模型").performClick()
        awaitText("平台百炼声音可用")

        scrolledTo("我自己的").performClick()
        scrolledTo("MiniMax").performClick()
        typeInto("输入自己的声音 API 密钥", "sk-voice")
        scrolledTo("保存声音").performClick()
        awaitText("声音模型设置已保存")
        // Reads the saved settings straight from the server, so the check covers the request the
        // screen sent and not just its own state.
        val voice = runBlocking { api.voiceModelSettings(session) }
        assertEquals("custom" to "minimax", voice.mode to voice.vendor)
        assertTrue(voice.hasApiKey)
        // Once a key is saved, the field's placeholder changes, and scrolledTo fails if this text
        // is absent.
        scrolledTo("已配置，留空表示不修改")
        scrolledTo("测试声音模型").performClick()
        awaitText("连接成功：MiniMax cosyvoice-v2 可用")

        // Matched as a substring because the shown text holds more than this phrase.
        scrolledTo("尚未配置", substring = true)
        typeInto("输入你自己的 MiniMax API 密钥", "sk-video")
        scrolledTo("保存数字人").performClick()
        awaitText("数字人模型设置已保存")
        awaitText("已配置你自己的 MiniMax H3", substring = true)
        assertTrue(runBlocking { api.videoModelSettings(session) }.configured)
        scrolledTo("校验密钥").performClick()
        awaitText("连接成功：MiniMax MiniMax-H3 可用")
    }

    @Test
    fun anExpiredLoginShowsTheServersMessage() = runConfinedComposeUiTest {
        // Only the token differs, so the server rejects the login and the screen must show both
        // the server's message and this fallback status.
        show(session.copy(token = "expired"))
        awaitText("登录已过期，请重新登录")
        awaitText("管理员未配置")
    }
}
