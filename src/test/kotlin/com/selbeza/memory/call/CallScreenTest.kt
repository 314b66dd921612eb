/*
 * Tests the call screen and its conversation state against a GenealogyStandInServer that each test
 * starts in a fresh folder and logs into as the demo user. show builds a real ComponentActivity,
 * so the screen has an activity context and lifecycle, and renders that activity's content in the
 * test composition. Player, recorder and camera callbacks are posted to the main looper, so
 * awaitText and speak run the Robolectric looper in addition to the Compose clock. After each
 * test, stop shuts down every server started and clears the picker handler.
 */
package com.selbeza.memory.call

import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.ActivityResultHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.data.DemoData
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.CallMode
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.ServerGenealogyGateway
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.ui.screens.CallConversationState
import com.selbeza.memory.ui.screens.CallScreen
import com.selbeza.memory.ui.screens.rememberCallConversation
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Voice calls and video calls with a member of the genealogy stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * One client serves both the test's own server calls and the screens under test.
     */
    private val api = GenealogyApiClient()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call to serverMember adds a server here, so a test may run several at once; all are
     * stopped in stop.
     */
    private val servers = mutableListOf<GenealogyStandInServer>()

    @After
    fun stop() {
        servers.forEach { it.stop() }
        ActivityResultDevice.handler = null
    }

    /** Logs in to a fresh stand-in and returns the demo member whose memorial is open. */
    private fun serverMember(services: Set<String> = GenealogyStandInServer.ALL_SERVICES): Pair<GenealogySession, MemoriamPerson> {
        // services limits what the server offers; a smaller set gives a member whose server lacks
        // some capabilities.
        val server = GenealogyStandInServer(folder.newFolder(), services = services).start().also { servers += it }
        val session = loginSession(api, "http://localhost:${server.port}", "demo", "demo123")
        // Picks the first member with the memorial enabled; first throws if there is none.
        val member = runBlocking { api.listMembers(session) }.first { it.memorialEnabled }
        return session to ServerGenealogyGateway(api).toMemoriamPerson(member)
    }

    /** Shows [content] in an activity, as the app's setContent does (context and lifecycle). */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) {
        // setup takes the activity through its lifecycle to the resumed state before anything is
        // shown.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        // The test composition renders exactly the content that was set on the activity.
        setContent { activity.composeContent!!() }
    }

    /** Runs the main looper (player and camera callbacks) while waiting for [text]. */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = awaitCondition("\"$text\" showing") {
        // Each poll runs the pending main-looper work before checking, because the text often
        // depends on a player or camera callback.
        shadowOf(Looper.getMainLooper()).idle()
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the microphone and the turn's timer count [seconds]. */
    private fun ComposeUiTest.speak(seconds: Long) {
        // The looper's time drives the microphone, and the Compose clock drives the turn timer;
        // both need to move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The extra 100 ms takes the timer past the whole-second mark, for example 2 seconds
        // becomes 2 100 ms, so it shows the full count.
        mainClock.advanceTimeBy(seconds * 1_000 + 100)
    }

    @Test
    fun voiceCallGreetsThenSendsATurnAndPlaysTheReply() = runConfinedComposeUiTest {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (session, person) = serverMember()
        val turns = mutableListOf<Pair<String, String>>()
        var chatId = ""
        var hungUp = false
        show { CallScreen(person, CallMode.VOICE, session, api, { chatId = it }, { t, r -> turns += t to r }, { hungUp = true }) }
        onNodeWithText("${person.relationship} · 语音通话 · AI 缅怀形象").assertExists()
        // The call starts with a spoken greeting before the user can talk.
        awaitText("${person.name}正在说话…")
        // Sixty seconds of looper time let the greeting's playback complete so the microphone
        // prompt returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        awaitText("点击话筒开始说话")

        // With the clock manual, the recording lasts exactly the two seconds advanced by speak.
        mainClock.autoAdvance = false
        onNodeWithContentDescription("说话").performClick()
        speak(2)
        onNodeWithText("正在录音 2 秒 · 再点一次发送").assertExists()
        onNodeWithContentDescription("发送").performClick()
        // Automatic advancing resumes so the network turn and its reply can complete.
        mainClock.autoAdvance = true
        awaitText("你：（一段 2 秒的语音）")
        val (transcript, reply) = turns.single()
        // The server's transcript for the audio names only its length, 2 seconds here.
        assertEquals("（一段 2 秒的语音）", transcript)
        assertTrue(reply, reply.contains("你的话我都听见了"))
        onNodeWithText("${person.name}：$reply").assertExists()
        // The screen reports the chat it created through the first callback.
        assertTrue(chatId.isNotBlank())

        // The reply's audio is downloaded, cached and played; replay plays it again.
        awaitText("${person.name}正在说话…")
        // The reply's audio is stored as a single file in the call-replies cache directory; its
        // first four bytes are the RIFF header.
        val cached = File(app.cacheDir, "call-replies").listFiles()!!.single()
        assertEquals("RIFF", String(cached.readBytes().copyOf(4)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        awaitText("点击话筒开始说话")
        onNodeWithContentDescription("重播").performClick()
        awaitText("${person.name}正在说话…")
        onNodeWithContentDescription("挂断").performClick()
        assertTrue(hungUp)
    }

    @Test
    fun turnsThatCannotBeSentSayWhy() = runConfinedComposeUiTest {
        val (session, person) = serverMember()
        // This member's server offers only llm and speech, so it has no speech recognition.
        val (deafSession, deafPerson) = serverMember(setOf("llm", "speech"))
        lateinit var local: CallConversationState
        lateinit var member: CallConversationState
        lateinit var deaf: CallConversationState
        show {
            // The demo grandfather has no genealogy memorial, so its conversation refuses to
            // record.
            local = rememberCallConversation(DemoData.grandfather, session, api, {}, { _, _ -> })
            member = rememberCallConversation(person, session, api, {}, { _, _ -> })
            deaf = rememberCallConversation(deafPerson, deafSession, api, {}, { _, _ -> })
        }
        local.startRecording()
        assertEquals("这个人物还没有启用家谱缅怀档案，暂时无法语音对话。", local.error)

        // asrConfigured remains unset until the capabilities arrive; starting before then would
        // not show the missing-recognition error.
        awaitCondition("the capabilities") { deaf.asrConfigured == false }
        deaf.startRecording()
        assertEquals("语音识别尚未配置，暂时无法语音对话。请返回文字聊天，或联系家谱管理员配置语音识别。", deaf.error)
        // The refusal leaves the conversation out of the recording state.
        assertTrue(!deaf.isRecording)

        mainClock.autoAdvance = false
        member.startRecording()
        // With the clock stopped, stopping right after starting gives a recording too short to
        // send.
        member.stopAndSend()
        assertEquals("说话时间太短，请靠近手机再说一次。", member.error)
        // The too-short recording leaves no file behind in the recordings cache.
        assertTrue(File(app.cacheDir, "recordings").listFiles().isNullOrEmpty())

        // At 30 seconds the turn is sent by itself.
        member.startRecording()
        speak(30)
        // After 30 seconds the turn is already being sent without stopAndSend being called.
        assertTrue(member.isProcessing)
        mainClock.autoAdvance = true
        awaitCondition("the transcript") { member.transcript == "（一段 30 秒的语音）" }
    }

    @Test
    fun videoCallShowsTheMemberVideoAndTheCamera() = runConfinedComposeUiTest {
        val asked = mutableListOf<Any?>()
        // Records every input the screen requests and grants all of them.
        ActivityResultDevice.handler = ActivityResultHandler { _, input, deliver -> asked += input; deliver(true) }
        val (session, person) = serverMember()
        show { CallScreen(person, CallMode.VIDEO, session, api, {}, { _, _ -> }, {}) }
        onNodeWithText("${person.relationship} · 视频通话 · AI 缅怀形象").assertExists()
        onNodeWithText("内置示例影像").assertExists()
        awaitText("摄像头已开启")
        // Only the camera permission is requested, and only once.
        assertEquals(listOf<Any?>(Manifest.permission.CAMERA), asked)
        onNodeWithContentDescription("切换摄像头").performClick()
        // Switching cameras reopens the camera, and the same status text returns.
        awaitText("摄像头已开启")
    }
}
