/*
 * Renders SettingsScreen with a fixed session, and holds each state argument in the test class as
 * Compose state, so assigning a field recomposes the screen. Every callback appends a tag to
 * calls, and tests compare that list to check which actions fired and in what order. show provides
 * a Robolectric Activity as LocalContext, so a link the screen opens is recorded on that
 * activity's shadow and can be read back. The tests cover the account and website entries, model
 * status text, the update check and the logout confirmation.
 */
package com.selbeza.memory.settings

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.domain.ServerModelStatus
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.ui.screens.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The website entry must open this baseUrl exactly, and its host is expected as text on the
     * screen.
     */
    private val session = GenealogySession("https://jiapu.example/site", "token", 7, "lin", "林远山")
    /**
     * Order matters: tests assert the exact sequence of tags.
     */
    private val calls = mutableListOf<String>()
    /**
     * Delegating to mutableStateOf makes each assignment in a test recompose SettingsScreen before
     * the next node lookup.
     */
    private var status by mutableStateOf<ServerModelStatus?>(ServerModelStatus(true, "standin-chat"))
    private var checkingModel by mutableStateOf(false)
    private var checkingUpdate by mutableStateOf(false)
    private var updateMessage by mutableStateOf<String?>(null)
    private var llm by mutableStateOf(LlmSettings())

    private fun ComposeUiTest.show(): Activity {
        // setup() carries the activity through create, start and resume, so it can start
        // activities.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setContent {
            // Overrides LocalContext so an Intent started from the screen goes to this activity's
            // shadow.
            CompositionLocalProvider(LocalContext provides activity) {
                // Arguments are positional, and each tag names the callback in its slot: refresh,
                // models, media, update, logout.
                SettingsScreen(
                    session, llm, status, checkingModel, { calls += "refresh" }, { calls += "models" },
                    { calls += "media" }, { calls += "update" }, checkingUpdate, updateMessage, { calls += "logout" },
                )
            }
        }
        return activity
    }

    @Test
    fun accountWebsiteAndModelEntries() = runConfinedComposeUiTest {
        val activity = show()
        onNodeWithText("家谱账号 · 林远山").assertExists()
        onNodeWithText("jiapu.example").assertExists()
        onNodeWithText("家谱网站").performClick()
        // nextStartedActivity takes the recorded Intent, which must be a VIEW of the site address.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(session.baseUrl, opened.dataString)

        onNodeWithText("已配置 · standin-chat").performClick()
        // Two buttons share this text: index 0 is the model check and index 1 the update check, as
        // used later.
        onAllNodesWithText("检查")[0].performClick()
        scrolledTo("图像与视频模型")
        onAllNodesWithText("配置")[0].performClick()
        // The status row, the model check and the media entry were clicked in that order, giving
        // this tag list.
        assertEquals(listOf("models", "refresh", "media"), calls)
    }

    @Test
    fun modelStatusFollowsTheCheck() = runConfinedComposeUiTest {
        show()
        checkingModel = true
        onNodeWithText("正在检测…").assertExists()
        onNodeWithText("检查中").assertExists()
        checkingModel = false
        status = ServerModelStatus(configured = false)
        onNodeWithText("管理员尚未配置").assertExists()
        status = null
        onNodeWithText("未能读取状态").assertExists()
        // The USER mode with a saved preset replaces the server status line with this description.
        llm = LlmSettings(LlmMode.USER, LlmPresets.deepSeek)
        onNodeWithText("使用你自己保存的兼容 OpenAI 接口").assertExists()
    }

    @Test
    fun updateCheckIsBlockedWhileRunningAndShowsItsResult() = runConfinedComposeUiTest {
        show()
        scrolledTo("检查示例家谱更新")
        onAllNodesWithText("检查")[1].assertIsEnabled().performClick()
        checkingUpdate = true
        scrolledTo("检查中")
        // Two nodes carry this text while the update check runs. Index 1 is the update button,
        // which must be disabled.
        onAllNodesWithText("检查中").fetchSemanticsNodes().size.let { assertEquals(2, it) }
        onAllNodesWithText("检查中")[1].assertIsNotEnabled()
        checkingUpdate = false
        updateMessage = "已是最新版本"
        scrolledTo("已是最新版本")
        // Only the first click fired; the disabled button was never clicked.
        assertEquals(listOf("update"), calls)
    }

    @Test
    fun logoutAsksFirstAndCancelKeepsTheAccount() = runConfinedComposeUiTest {
        show()
        scrolledTo("退出当前家谱账号")
        onNodeWithText("退出").performClick()
        onNodeWithText("退出当前账号？").assertExists()
        onNodeWithText("取消").performClick()
        onNodeWithText("退出当前账号？").assertDoesNotExist()
        // Cancel closes the dialog without calling logout.
        assertEquals(emptyList<String>(), calls)
        onNodeWithText("退出").performClick()
        // With the dialog open, index 1 is the dialog's confirm button and index 0 the row's
        // button.
        onAllNodesWithText("退出")[1].performClick()
        assertEquals(listOf("logout"), calls)
        onNodeWithText("退出当前账号？").assertDoesNotExist()
    }
}
