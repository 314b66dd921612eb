/*
 * Drives the whole app end to end against a GenealogyStandInServer that each test starts in a
 * fresh temporary folder and stops afterwards. A test may first log in and store the session, then
 * builds MainActivity through Robolectric and renders its composeContent in the confined harness.
 * Nodes are found by text, content description or set-text action, and waitForText stops automatic
 * clock advance while awaitCondition steps frames until the expected text appears. Tests that need
 * a second activity hold its content in a mutableStateOf and wrap it in key, so swapping the
 * lambda discards the old composition and composes the new activity from scratch.
 */
package com.selbeza.memory.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.selbeza.memory.MainActivity
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.data.GenealogySessionStore
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.standin.OpenAiStandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app as MainActivity shows it, against the stand-in genealogy server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SelbeZaAppTest {
    /**
     * TemporaryFolder gives every test its own directory, so the server's files never carry over
     * between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: GenealogyStandInServer
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // start() returns the server itself, which is kept for its baseUrl and for stop().
        server = GenealogyStandInServer(folder.newFolder("server")).start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Logs in with the demo account and stores the session before any activity is built, so the
     * app starts already signed in.
     */
    private fun savedSession(): GenealogySession =
        loginSession(GenealogyApiClient(), server.baseUrl, "demo", "demo123").also { GenealogySessionStore(context).save(it) }

    private fun activityContent(intent: Intent? = null): @Composable () -> Unit {
        // Without an intent the activity starts normally; with one it receives the deep link, as
        // the member link test needs.
        val controller = if (intent == null) {
            Robolectric.buildActivity(MainActivity::class.java)
        } else {
            Robolectric.buildActivity(MainActivity::class.java, intent)
        }
        // setup() drives the activity through creation to resumed; composeContent must be set by
        // then or !! fails.
        return controller.setup().get().composeContent!!
    }

    private fun ComposeUiTest.launch(intent: Intent? = null) {
        val content = activityContent(intent)
        setContent { content() }
    }

    // Spinners and text cursors animate without end: while waiting, only the wait moves the clock.
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) {
        mainClock.autoAdvance = false
        // autoAdvance is restored in finally even when the wait times out, so a failure leaves the
        // clock as later code expects.
        try {
            awaitCondition("\"$text\" showing") { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            mainClock.autoAdvance = true
        }
    }

    /**
     * Indexes count set-text fields in composition order; on the login screen 0 is the server
     * address, 1 the username and 2 the password.
     */
    private fun ComposeUiTest.type(field: Int, text: String) =
        onAllNodes(hasSetTextAction())[field].performTextInput(text)

    @Test
    fun savedSessionOpensTheGenealogyList() = runConfinedComposeUiTest {
        savedSession()
        launch()
        waitForText("林氏家谱（演示）")
        onNodeWithText("登录家谱").assertDoesNotExist()
    }

    @Test
    fun expiredSessionReturnsToLoginWithANotice() = runConfinedComposeUiTest {
        GenealogySessionStore(context).save(GenealogySession(server.baseUrl, "expired-token", 1, "demo"))
        launch()
        waitForText("家谱登录已过期，请重新登录。")
        onNodeWithText("登录家谱").assertExists()
        assertNull(GenealogySessionStore(context).load())
    }

    @Test
    fun loginAgainstTheServerOpensTheAppAndKeepsTheSession() = runConfinedComposeUiTest {
        launch()
        type(0, server.baseUrl)
        type(1, "demo")
        type(2, "wrong")
        onNodeWithText("登录家谱").performClick()
        waitForText("用户名或密码错误")

        // performTextInput adds to the existing text, so the wrong password is cleared before the
        // right one is typed.
        onAllNodes(hasSetTextAction())[2].performTextClearance()
        type(2, "demo123")
        onNodeWithText("登录家谱").performClick()
        waitForText("林氏家谱（演示）")
        // The login must have been persisted with its username, not only shown.
        assertEquals("demo", GenealogySessionStore(context).load()?.username)
    }

    @Test
    fun eachTabShowsItsScreen() = runConfinedComposeUiTest {
        savedSession()
        launch()
        waitForText("林氏家谱（演示）")

        // Each tab click is followed by a wait for that screen's own content before going deeper.
        onNodeWithText("缅怀").performClick()
        waitForText("选择一位家人开始对话")
        onNodeWithText("林氏家谱（演示）").performClick()
        waitForText("林远山")
        onNodeWithText("林远山").performClick()
        waitForText("今天想说什么", substring = true)

        onNodeWithText("设置").performClick()
        onNodeWithText("大模型连接").assertExists()

        onNodeWithText("家谱").performClick()
        onNodeWithText("林氏家谱（演示）").performClick()
        waitForText("林建国")
    }

    @Test
    fun savedModelSettingsAreTheUsersAfterANewActivity() = runConfinedComposeUiTest {
        val llm = OpenAiStandInServer("sk-test", listOf("deepseek-chat"))
        val port = llm.start()
        try {
            savedSession()
            val screen = mutableStateOf(activityContent())
            setContent { key(screen.value) { screen.value() } }
            waitForText("林氏家谱（演示）")
            onNodeWithText("设置").performClick()
            onNodeWithText("大模型连接").performClick()
            onNodeWithText("自己的大模型").performClick()
            // Empty fields are found by their placeholder text, which disappears once typed into.
            onNodeWithText("https://api.openai.com/v1").performTextInput("http://127.0.0.1:$port/v1")
            onNodeWithText("gpt-4o-mini").performTextInput("deepseek-chat")
            onNodeWithText("sk-…").performTextInput("sk-test")
            // The test button may sit below the visible part of the scrolling list, so it is
            // scrolled into view first.
            onNode(hasScrollAction()).performScrollToNode(hasText("测试连接"))
            onNodeWithText("测试连接").performClick()
            waitForText("deepseek-chat 已回复", substring = true)
            onNodeWithText("保存").performClick()
            waitForText("已保存当前用户的模型设置")

            // A new activity with the same session store: the model must now come from saved
            // settings, not from the old composition.
            screen.value = activityContent()
            waitForText("林氏家谱（演示）")
            onNodeWithText("设置").performClick()
            onNodeWithText("大模型连接").performClick()
            onNodeWithText("deepseek-chat").assertExists()
        } finally {
            llm.stop()
        }
    }

    @Test
    fun memberLinkOpensItsChatAndAFailedOneShowsTheReason() = runConfinedComposeUiTest {
        val session = savedSession()
        // The member id is read straight from the API so the deep link points at a real member.
        val member = runBlocking { GenealogyApiClient().listMembers(session) }.first { it.displayName == "林远山" }
        val link = mutableStateOf(activityContent(Intent(Intent.ACTION_VIEW, Uri.parse("selbeza://member/${member.id}"))))
        setContent { key(link.value) { link.value() } }
        waitForText("今天想说什么", substring = true)

        link.value = activityContent(Intent(Intent.ACTION_VIEW, Uri.parse("selbeza://member/999")))
        waitForText("家谱成员不存在或无权查看")
        onNodeWithText("无法打开成员").assertExists()
    }

    @Test
    fun aConfirmedRelationshipOpensTheChatUnderItsLabel() = runConfinedComposeUiTest {
        savedSession()
        launch()
        waitForText("林氏家谱（演示）")
        onNodeWithText("林氏家谱（演示）").performClick()
        waitForText("林远山")
        onNodeWithText("林远山").performClick()
        onNodeWithText("进入缅怀").performClick()
        waitForText("选择我在家谱中的姓名")
        onNodeWithText("选择我在家谱中的姓名").performClick()
        waitForText("林建国")
        onNodeWithText("林建国").performClick()
        // The derived relationship label must appear before confirming.
        waitForText("儿子", substring = true)
        onNodeWithText("确认关系，进入缅怀对话").performClick()
        // The chat header starts with the relationship label seen from the user's side.
        waitForText("爸爸 · ", substring = true)
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToLogin() = runConfinedComposeUiTest {
        savedSession()
        launch()
        waitForText("林氏家谱（演示）")
        onNodeWithText("设置").performClick()
        onNode(hasScrollAction()).performScrollToNode(hasText("退出当前家谱账号"))
        onNodeWithText("退出").performClick()
        // After the first click a confirmation shows a second 退出; onLast picks that one.
        onAllNodesWithText("退出").onLast().performClick()
        waitForText("登录家谱")
        assertNull(GenealogySessionStore(context).load())
    }

    @Test
    fun localArchiveIsCreatedGeneratedAndOpensItsProfile() = runConfinedComposeUiTest {
        savedSession()
        launch()
        waitForText("林氏家谱（演示）")
        // useUnmergedTree finds the text inside a merged clickable node.
        onNodeWithText("本机缅怀档案", useUnmergedTree = true).performClick()
        onNodeWithContentDescription("新建缅怀档案").performClick()
        onNodeWithText("例如：林远山").performTextInput("王秀兰")
        onNodeWithText("例如：外公").performTextInput("奶奶")
        onNode(hasScrollAction()).performScrollToNode(hasText("我确认有权处理这些照片、声音与资料"))
        onNodeWithText("我理解它是 AI 缅怀形象，不是本人").performClick()
        onNodeWithText("我确认有权处理这些照片、声音与资料").performClick()
        onNodeWithText("生成缅怀档案").performClick()
        // Moves the test clock 5 seconds ahead so any timed steps of generation pass without real
        // waiting.
        mainClock.advanceTimeBy(5_000)
        waitForText("进入纪念馆")
        onNodeWithText("进入纪念馆").performClick()
        waitForText("王秀兰")
        onAllNodesWithText("编辑档案").onFirst().assertExists()
        // Back from the profile leads past the form to the archives, which now hold it.
        onNodeWithContentDescription("返回").performClick()
        // The form must be gone, not merely hidden behind the profile.
        onNodeWithText("生成缅怀档案").assertDoesNotExist()
        // performScrollToNode fails when no matching node exists, so this doubles as the check
        // that the new archive is listed.
        onNode(hasScrollAction()).performScrollToNode(hasText("王秀兰", substring = true))
    }
}
