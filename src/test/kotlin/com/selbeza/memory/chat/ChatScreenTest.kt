/*
 * Tests ChatScreen with text turns, voice messages and playback, using either a
 * GenealogyStandInServer member or a session that no server answers. The message list is a
 * MutableState owned by the test; the screen writes each new list back through its change
 * callback, so assertions read exactly what the screen produced. Engines are
 * GenealogyConversationEngine with a session, or with null, which answers from the demo archive,
 * or objects written inline that record or throw. For recordings, the tests point the
 * selbeza.microphone.file property at a file whose contents become the recording; stop clears the
 * property after each test.
 */
package com.selbeza.memory.chat

import android.Manifest
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.data.ChatMessage
import com.selbeza.memory.data.ChatMessageKind
import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest
import com.selbeza.memory.data.DemoData
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.ConversationEngine
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyConversationEngine
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.LlmSettings
import com.selbeza.memory.domain.ServerGenealogyGateway
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.ui.screens.ChatScreen
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chat screen: text turns, voice messages and their playback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val api = GenealogyApiClient()
    private val app get() = RuntimeEnvironment.getApplication()
    private var server: GenealogyStandInServer? = null
    /**
     * No server is started for this URL; it is used where the engine is local or fails, or where
     * the test only records.
     */
    private val offline = GenealogySession("http://localhost:9", "token", 1, "demo")

    @After
    fun stop() {
        server?.stop()
        System.clearProperty("selbeza.microphone.file")
    }

    /** Logs in to the genealogy stand-in and returns the demo member whose memorial is open. */
    private fun serverMember(services: Set<String> = GenealogyStandInServer.ALL_SERVICES): Pair<GenealogySession, MemoriamPerson> {
        // A single server per test, kept so that stop can shut it down.
        val started = GenealogyStandInServer(folder.newFolder(), services = services).start().also { server = it }
        val session = loginSession(api, "http://localhost:${started.port}", "demo", "demo123")
        val member = runBlocking { api.listMembers(session) }.first { it.memorialEnabled }
        return session to ServerGenealogyGateway(api).toMemoriamPerson(member)
    }

    private fun ComposeUiTest.chat(
        person: MemoriamPerson,
        session: GenealogySession,
        engine: ConversationEngine,
        messages: MutableState<List<ChatMessage>> = mutableStateOf(emptyList()),
    ): MutableState<List<ChatMessage>> {
        setContent {
            CompositionLocalProvider(LocalContext provides app) {
                // The screen gets the current list and writes changes back; the other callbacks do
                // nothing, and 内置模型 is the model label shown in the header.
                ChatScreen(person, session, api, messages.value, { messages.value = it }, {}, {}, {}, {}, {}, {}, engine, "内置模型")
            }
        }
        return messages
    }

    /**
     * The screen has one text field; replacement sets its whole value.
     */
    private fun ComposeUiTest.type(text: String) = onNode(hasSetTextAction()).performTextReplacement(text)

    /**
     * Builds a 44-byte header for 16 kHz, mono, 16-bit PCM, followed by silent samples, since
     * ByteBuffer.allocate fills with zeros. That is 16 samples per millisecond, for example 800 ms
     * gives 12 800 samples and 25 600 data bytes, or 25 644 bytes in all. The RIFF size is 36 plus
     * the data size, the byte rate is 32 000 and the block align is 2.
     */
    private fun wav(millis: Int): ByteArray {
        val samples = 16 * millis
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2).array()
    }

    @Test
    fun textTurnWithAGenealogyMemberShowsTheServerReply() = runConfinedComposeUiTest {
        val (session, person) = serverMember()
        val messages = chat(person, session, GenealogyConversationEngine(session, api, LlmSettings()))
        onNodeWithText("${person.relationship} · 内置模型 · AI 缅怀形象").assertExists()
        // Surrounding spaces are sent trimmed.
        type("  还记得院子里的茉莉吗  ")
        onNodeWithContentDescription("发送").performClick()
        // The waiting indicator appears while the server reply is pending and disappears once it
        // arrives.
        onNodeWithText("正在翻看档案").assertExists()
        awaitCondition("the reply") { messages.value.size == 3 }
        // The list is a welcome message, the user's turn and the reply.
        val (welcome, mine, reply) = messages.value
        assertTrue(welcome.text.contains("不知道的事，我不会替林远山编造"))
        assertEquals(ChatRole.USER to "还记得院子里的茉莉吗", mine.role to mine.text)
        assertTrue(reply.text, reply.role == ChatRole.ASSISTANT && reply.text.contains("你说“还记得院子里的茉莉吗”") && reply.text.contains("茉莉"))
        assertNull(reply.notice)
        onNodeWithText(reply.text).assertExists()
        onNodeWithText("正在翻看档案").assertDoesNotExist()
    }

    @Test
    fun blankAndRepeatedSendsAreIgnoredAndTheLocalReplyShowsItsSources() = runConfinedComposeUiTest {
        // A manual clock keeps the first request pending while the second message is typed.
        mainClock.autoAdvance = false
        val requests = mutableListOf<ConversationRequest>()
        val local = GenealogyConversationEngine(null, api, LlmSettings())
        val engine = object : ConversationEngine {
            override suspend fun reply(request: ConversationRequest) = local.reply(request).also { requests += request }
        }
        val messages = chat(DemoData.grandfather, offline, engine)
        type("   ")
        // With blank text the send button is hidden, and the IME action below adds nothing.
        onNodeWithContentDescription("发送").assertDoesNotExist()
        onNode(hasSetTextAction()).performImeAction()
        mainClock.advanceTimeBy(1_000)
        assertTrue(messages.value.isEmpty())

        type("外公，兰花还开吗？")
        onNode(hasSetTextAction()).performImeAction()
        type("再问一句")
        onNode(hasSetTextAction()).performImeAction()
        mainClock.advanceTimeBy(100)
        // Only the first message is sent; the second, typed while the reply is pending, is not
        // sent.
        assertEquals(listOf("外公，兰花还开吗？"), messages.value.drop(1).map { it.text })
        onNodeWithText("正在翻看档案").assertExists()

        // The field keeps its focus (and its blinking cursor), so the clock stays manual.
        mainClock.advanceTimeBy(1_000)
        assertEquals(3, messages.value.size)
        assertEquals("外公，兰花还开吗？", requests.single().userText)
        // The request carries the welcome message and the user's turn as recent messages.
        assertEquals(2, requests.single().recentMessages.size)
        val reply = messages.value.last()
        assertEquals("ev-lin-lanhua", reply.evidenceIds.first())
        // Every piece of cited evidence is shown as a 引用 label with its title.
        DemoData.grandfather.evidence.filter { it.id in reply.evidenceIds }.forEach { onNodeWithText("引用 · ${it.title}").assertExists() }
        onNodeWithText(reply.notice!!).assertExists()
        // The message that was not sent stays in the field.
        onNodeWithText("再问一句").assertExists()
    }

    @Test
    fun aFailingEngineStillGetsAnUncertainReply() = runConfinedComposeUiTest {
        val engine = object : ConversationEngine {
            // The engine always throws, so every turn goes through the screen's failure path.
            override suspend fun reply(request: ConversationRequest): ConversationReply = error("对话服务离线")
        }
        val messages = chat(DemoData.grandfather, offline, engine)
        type("在吗")
        onNodeWithContentDescription("发送").performClick()
        awaitCondition("the uncertain reply") { messages.value.size == 3 }
        val reply = messages.value.last()
        // The failure gets a fixed text, and the exception message becomes its notice.
        assertEquals("暂时没能连接到对话服务，请稍后再试。" to "对话服务离线", reply.text to reply.notice)
        // The failure reply carries the 档案未记录，不作猜测 label.
        onNodeWithText("档案未记录，不作猜测").assertExists()
    }

    @Test
    fun aCachedVoiceMessagePlaysAndStops() = runConfinedComposeUiTest {
        val voice = ChatMessage("v1", ChatRole.ASSISTANT, "慢慢来", kind = ChatMessageKind.VOICE, audio = wav(800), durationMs = 800)
        chat(DemoData.grandfather, offline, GenealogyConversationEngine(null, api, LlmSettings()), mutableStateOf(listOf(voice)))
        // The 800 ms message is shown as 1″.
        onNodeWithText("1″").assertExists()
        onNodeWithContentDescription("播放语音").performClick()
        onNodeWithContentDescription("停止播放").assertExists()
        // Playing writes the clip into the call-replies cache, one file here.
        assertEquals(1, File(app.cacheDir, "call-replies").listFiles()!!.size)
        // Two seconds of looper time outlast the 800 ms clip, so playback ends and the play button
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        onNodeWithContentDescription("播放语音").assertExists()

        onNodeWithContentDescription("播放语音").performClick()
        // Stopping partway also returns to the play button.
        onNodeWithContentDescription("停止播放").performClick()
        onNodeWithContentDescription("播放语音").assertExists()
    }

    @Test
    fun aReplyWhoseAudioIsMissingIsSynthesizedDownloadedAndCached() = runConfinedComposeUiTest {
        // Without the speech service the voice turn gets a reply text but no audio, and a speech
        // error instead.
        val (session, person) = serverMember(setOf("llm", "asr"))
        val turn = runBlocking { api.sendVoiceChat(session, person.genealogyId!!, person.memberId!!, "", wav(2_000), "t.m4a", "audio/mp4", 2) }
        assertTrue(!turn.hasReplyAudio && turn.speechError.isNotBlank())
        // The reply message carries no audio, so playing it has to fetch or rebuild the audio.
        val reply = ChatMessage(turn.replyMessageId, ChatRole.ASSISTANT, turn.replyText, kind = ChatMessageKind.VOICE)
        val messages = chat(person.copy(chatId = turn.chatId), session, GenealogyConversationEngine(session, api, LlmSettings()), mutableStateOf(listOf(reply)))

        // Nothing to download and no speech service to rebuild it.
        onNodeWithContentDescription("播放语音").performClick()
        awaitCondition("the lost-audio notice") { onAllNodesWithText("这条回复的音频文件已丢失，重新生成失败，请稍后再试。").fetchSemanticsNodes().isNotEmpty() }
        // The failed attempt leaves the message without audio.
        assertNull(messages.value.single().audio)

        // With the user's own voice model the reply is synthesized, downloaded and kept in the list,
        // beside a message that arrived during the download.
        runBlocking { api.saveVoiceModelSettings(session, "custom", "bailian", "https://tts.example/v1", "tts-1", "clone-1", "sk-voice") }
        onNodeWithContentDescription("播放语音").performClick()
        // A message added while the download runs must survive the screen writing back the audio.
        runOnUiThread { messages.value = messages.value + ChatMessage("later", ChatRole.USER, "还在吗") }
        awaitCondition("the reply's audio") { messages.value.first().audio != null }
        // The audio is attached to the reply in its place, and the later message stays after it.
        assertEquals(listOf(turn.replyMessageId, "later"), messages.value.map { it.id })
        val cached = messages.value.first().audio!!
        // The audio kept in the message is byte for byte the server's stored audio for that reply.
        assertArrayEquals(cached, runBlocking { api.downloadChatMessageAudio(session, person.genealogyId!!, turn.chatId, turn.replyMessageId) })
        onNodeWithContentDescription("停止播放").assertExists()
    }

    /** Holds the press-to-talk button for [millis] and lets go; one gesture, recomposed while held. */
    private fun ComposeUiTest.holdToTalk(millis: Long, release: TouchInjectionScope.() -> Unit = { up() }) {
        mainClock.autoAdvance = false
        // Only a touch down, so the button stays pressed while the clock moves.
        onNodeWithText("按住说").performTouchInput { down(center) }
        mainClock.advanceTimeBy(millis)
        // The button's label changes during the hold, so the release goes to the node showing
        // 正在录音.
        onNodeWithText("正在录音", substring = true).performTouchInput(release)
        mainClock.advanceTimeByFrame()
        // After one frame the recording state has ended, whether the hold was sent or cancelled.
        onNodeWithText("正在录音", substring = true).assertDoesNotExist()
        mainClock.autoAdvance = true
    }

    @Test
    fun aVoiceMessageHeldAndReleasedIsSentAndAnswered() = runConfinedComposeUiTest {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone file is a 3 000 ms WAV.
        System.setProperty("selbeza.microphone.file", folder.newFile("hello.m4a").apply { writeBytes(wav(3_000)) }.path)
        val (session, person) = serverMember()
        val messages = chat(person, session, GenealogyConversationEngine(session, api, LlmSettings()))
        onNodeWithContentDescription("切换到语音消息").performClick()
        // The hold lasts 3 100 ms, yet the message records 3 000 ms, the length of the file.
        holdToTalk(3_100)
        // The turn counts as done once the list has three messages and no message is still being
        // recognized.
        awaitCondition("the voice turn and its reply") { messages.value.size == 3 && onAllNodesWithText("语音识别中…").fetchSemanticsNodes().isEmpty() }
        val (spoken, reply) = messages.value.drop(1)
        assertEquals(ChatMessageKind.VOICE to 3_000, spoken.kind to spoken.durationMs)
        assertTrue(spoken.text.isNotBlank() && reply.role == ChatRole.ASSISTANT && reply.audio != null)
    }

    @Test
    fun tooShortCancelledAndEmptyRecordingsAreNotSent() = runConfinedComposeUiTest {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Genealogy and member ids are filled in here, unlike the plain demo person.
        val person = DemoData.grandfather.copy(genealogyId = "1", memberId = "1")
        val messages = chat(person, offline, GenealogyConversationEngine(null, api, LlmSettings()))
        onNodeWithContentDescription("切换到语音消息").performClick()
        // 200 ms counts as too short and shows a notice instead of sending.
        holdToTalk(200)
        onNodeWithText("说话时间太短，请按住按钮再说话。").assertExists()

        // Sliding 40 px above the button before release cancels: no notice, and the button returns
        // to its idle label.
        holdToTalk(1_100) { moveTo(Offset(centerX, -40f)); up() }
        onNodeWithText("说话时间太短，请按住按钮再说话。").assertDoesNotExist()
        onNodeWithText("按住说").assertExists()

        // 100 zero bytes count as an empty recording.
        System.setProperty("selbeza.microphone.file", folder.newFile("quiet.m4a").apply { writeBytes(ByteArray(100)) }.path)
        holdToTalk(1_100)
        awaitCondition("the empty-recording notice") { onAllNodesWithText("录音内容为空，请重新说一次。").fetchSemanticsNodes().isNotEmpty() }
        // None of the three attempts added a message.
        assertTrue(messages.value.isEmpty())
    }
}
