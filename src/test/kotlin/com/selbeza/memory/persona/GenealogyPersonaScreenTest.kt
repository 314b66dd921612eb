/*
 * Exercises GenealogyPersonaScreen, a genealogy member's memorial file, against a
 * GenealogyStandInServer that each test starts in a temporary folder. start logs in as the demo
 * user and picks the first genealogy. After that, member and persona read server state through the
 * same GenealogyApiClient, so assertions check saved data and not only screen text. device
 * installs an ActivityResultDevice handler for pickers, video capture and permission prompts, and
 * stop tears down both the server and the handler. Each test opens one section in a tall window,
 * drives it by waiting for text and clicking, then checks both messages and the saved persona.
 */
package com.selbeza.memory.persona

import android.net.Uri
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.ActivityResultHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.PersonaDetail
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.ui.screens.GenealogyPersonaScreen
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The memorial file of a genealogy member against the stand-in genealogy server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GenealogyPersonaScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val api = GenealogyApiClient()
    /**
     * Null until start runs, so stop also works for a test that never started a server.
     */
    private var server: GenealogyStandInServer? = null
    private lateinit var session: GenealogySession
    private lateinit var gid: String
    /**
     * Counts calls to the screen's change callback. createsTheMemorialFile expects at least one.
     */
    private var changes = 0

    /**
     * services selects which backing services the server offers. One test removes "llm" to reach
     * the fallback path.
     */
    private fun start(services: Set<String> = GenealogyStandInServer.ALL_SERVICES) {
        val running = GenealogyStandInServer(folder.newFolder(), services = services).start()
        server = running
        // Must run before any helper that uses session or gid: member, persona and open all depend
        // on the values set here.
        session = loginSession(api, running.baseUrl, "demo", "demo123")
        gid = runBlocking { api.listGenealogies(session) }.first().id
    }

    @After
    fun stop() {
        server?.stop()
        ActivityResultDevice.handler = null
    }

    /**
     * Reads the member list fresh on every call, so it reflects api updates the test has made.
     * first throws if no member has that name.
     */
    private fun member(name: String) = runBlocking { api.genealogyMembers(session, gid) }.members.first { it.name == name }

    /**
     * The !! fails the test if the member has no persona yet.
     */
    private fun persona(member: GenealogyMemberRecord): PersonaDetail = runBlocking { api.findMemberPersona(session, gid, member.id) }!!

    /**
     * Writes a real 64 by 64 PNG so uploads carry decodable image data. Setting one pixel keeps
     * the image from being a single colour.
     */
    private fun portrait(): File = folder.newFile("portrait.png").also { file ->
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 3, 0xC08040) }, "png", file)
    }

    /** The device answers every picker, the camera and the microphone prompt as a user who agrees. */
    private fun device(photo: File? = null, audio: File? = null, video: ByteArray? = null) {
        // Photo and audio pickers return a file Uri, or null when no file was given. Video capture
        // writes the bytes to the path of the Uri the app passed in, and reports success only when
        // video bytes were given.
        ActivityResultDevice.handler = ActivityResultHandler { contract, input, deliver ->
            when (contract) {
                is ActivityResultContracts.PickVisualMedia -> deliver(photo?.let(Uri::fromFile))
                is ActivityResultContracts.GetContent -> deliver(audio?.let(Uri::fromFile))
                is ActivityResultContracts.CaptureVideo -> deliver(video != null && run { File((input as Uri).path!!).writeBytes(video); true })
                is ActivityResultContracts.RequestPermission -> {
                    // The permission is granted in Robolectric before success is reported, so a
                    // later permission check by the app agrees with the answer.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(input as String)
                    deliver(true)
                }
                else -> Unit
            }
        }
    }

    private fun ComposeUiTest.open(member: GenealogyMemberRecord, section: String = "basic", canEdit: Boolean = true) {
        setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                // The change callback increments changes, and the back callback does nothing.
                GenealogyPersonaScreen(api, session, member, "林氏家谱", canEdit, section, { changes++ }, {})
            }
        }
    }

    /** A window tall enough to hold a whole section, so that no wait has to scroll. */
    private fun screen(block: ComposeUiTest.() -> Unit) = runConfinedComposeUiTest(1024, 3000, block)

    /**
     * A non-throwing check for use in waits and assertions. onNodeWithText, by contrast, fails on
     * zero matches or more than one.
     */
    private fun ComposeUiTest.shows(text: String, substring: Boolean = true) =
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 20 seconds until the text is on screen.
     */
    private fun ComposeUiTest.waitFor(text: String, substring: Boolean = true) =
        awaitCondition("\"$text\" showing", 20_000) { shows(text, substring) }

    private fun ComposeUiTest.click(text: String, substring: Boolean = false) {
        // Waiting first keeps the click from failing while the section is still loading.
        waitFor(text, substring)
        onNodeWithText(text, substring).performClick()
    }

    // Set without focus: a focused field's cursor blinks without end, and the clock would never idle.
    private fun ComposeUiTest.type(index: Int, text: String) =
        onAllNodes(hasSetTextAction())[index].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test
    fun createsTheMemorialFile() = screen {
        start()
        // The member is updated on the server before the screen opens, so the screen loads with
        // the new death date.
        val son = runBlocking { api.updateMember(session, gid, member("林建国").copy(deathDate = "2020-05-01")) }
        open(son)
        waitFor("缅怀资料尚未建立")
        click("建立缅怀资料")
        waitFor("缅怀资料已建立")
        assertEquals("林建国", persona(son).personaName)
        // After creation the basic-info heading shows and the change callback has fired.
        assertTrue(shows("基本资料") && changes > 0)
    }

    @Test
    fun viewerOfAMemberWithoutDatesIsToldToCheckThemAndCannotCreate() = screen {
        start()
        open(member("林秀英"), canEdit = false)
        waitFor("请先在基本资料中核对生卒信息")
        // A viewer gets no create button at all.
        assertTrue(!shows("建立缅怀资料"))
    }

    @Test
    fun savesTheTrimmedDescription() = screen {
        start()
        val grandpa = member("林远山")
        open(grandpa)
        waitFor("沉稳")
        // The third field holds the description. The padding spaces check that the saved value is
        // trimmed.
        type(2, "  爽朗，爱笑  ")
        click("保存人物描述")
        waitFor("人物描述已保存")
        assertEquals("爽朗，爱笑", persona(grandpa).personality)
    }

    @Test
    fun uploadsThePortraitPhoto() = screen {
        start()
        device(photo = portrait())
        val grandma = member("周素琴")
        open(grandma, "memorial")
        click("上传人物照片")
        waitFor("人物照片已保存")
        assertTrue(persona(grandma).hasPortrait && shows("重新上传照片"))
    }

    @Test
    fun recordsAVoiceSampleWithItsTranscript() = screen {
        start()
        device()
        val grandma = member("周素琴")
        open(grandma, "memorial")
        waitFor("直接录制")
        // On the memorial section, the first field holds the transcript that is saved with the
        // recording.
        type(0, "孩子们，吃饭了。")
        // The recording's one-second ticker never lets the clock idle: step it by hand meanwhile.
        mainClock.autoAdvance = false
        onNodeWithText("直接录制").performClick()
        mainClock.advanceTimeByFrame()
        // Advancing 1,100 ms moves the ticker past one second, so the stop button reads 1s.
        mainClock.advanceTimeBy(1_100)
        onNodeWithText("停止录音 1s").performClick()
        // Automatic advance is switched back on before polling for the saved message.
        mainClock.autoAdvance = true
        waitFor("原声录音已保存")
        val saved = persona(grandma)
        assertTrue(saved.hasVoiceSample)
        assertEquals("孩子们，吃饭了。", saved.sourceAudioText)
    }

    @Test
    fun clonesTheVoiceOnlyAfterASampleIsUploaded() = screen {
        start()
        // The sample file is filled with a repeating byte pattern and is returned by the audio
        // picker.
        device(audio = folder.newFile("sample.wav").apply { writeBytes(ByteArray(32_000) { (it % 50).toByte() }) })
        val grandma = member("周素琴")
        open(grandma, "memorial")
        // Cloning before any sample is uploaded only shows a prompt.
        click("克隆先人声音")
        waitFor("请先上传 10 秒以上的先人原声素材")
        click("上传声音素材")
        waitFor("原声素材已保存")
        click("克隆先人声音")
        waitFor("声音克隆已完成")
        assertTrue(persona(grandma).hasVoice)
    }

    @Test
    fun shootsAndSavesAVideo() = screen {
        start()
        device(video = ByteArray(4_096) { it.toByte() })
        open(member("周素琴"), "memorial")
        click("直接拍摄")
        waitFor("视频素材已保存")
        // Once the captured bytes are saved, the video status line reports stored footage.
        assertTrue(shows("已保存人物影像或生成的数字人视频。"))
    }

    @Test
    fun generatesTheDigitalHumanOnlyFromAPortrait() = screen {
        start()
        device(photo = portrait())
        // Opens directly on the digital section. Without a portrait, the generate button only
        // shows a prompt.
        open(member("林远山"), "digital")
        click("用照片生成数字人")
        waitFor("请先在“缅怀资料”上传人物照片")
        // Section tabs are clicked by their exact labels.
        click("缅怀资料")
        click("上传人物照片")
        waitFor("人物照片已保存")
        click("数字人")
        // On the digital section, the first field takes the styling prompt sent with generation.
        type(0, "穿深色中山装")
        click("用照片生成数字人")
        waitFor("数字人生成任务已开始，请稍后刷新")
        // Generation may still be running or may already be finished when this check runs, so
        // either status passes.
        assertTrue(shows("生成中") || shows("已生成并保存"))
    }

    @Test
    fun refreshShowsTheFinishedDigitalHuman() = screen {
        start()
        val grandpa = member("林远山")
        // Generation is started through the api before the screen opens, so the screen first loads
        // the running state.
        runBlocking {
            val id = persona(grandpa).id
            api.uploadDigitalAsset(session, gid, id, "photo", portrait().readBytes(), "portrait.png", "image/png")
            api.generateDigitalHuman(session, gid, id, "")
        }
        open(grandpa, "digital")
        waitFor("生成中")
        // Waits up to 30 seconds for the server status to become ready. The screen only shows the
        // result after the refresh click.
        awaitCondition("the digital human finishing", 30_000) { persona(grandpa).digitalHumanStatus == "ready" }
        click("刷新生成状态")
        waitFor("已生成并保存")
        assertTrue(shows("重新生成数字人"))
    }

    @Test
    fun distillsThePersonaFromTheNotes() = screen {
        start()
        val grandpa = member("林远山")
        open(grandpa, "distill")
        waitFor("开始蒸馏人物档案")
        type(0, "他常说“慢慢来”。院子里的茉莉每年夏天都开。")
        click("开始蒸馏人物档案")
        waitFor("人格蒸馏已完成并保存")
        assertTrue(shows("人格蒸馏结果") && shows("五层认知结构") && shows("重新蒸馏人物档案"))
        // The saved profile includes a phrase taken from the notes that were entered.
        assertTrue(persona(grandpa).distilledProfile.contains("慢慢来"))
    }

    @Test
    fun distillationWithoutATextModelIsMarkedAsALocalPreview() = screen {
        // Without the llm service, distillation falls back to a local preview and the screen
        // labels it as one.
        start(GenealogyStandInServer.ALL_SERVICES - "llm")
        open(member("林远山"), "distill")
        waitFor("开始蒸馏人物档案")
        type(0, "他常说“慢慢来”。")
        click("开始蒸馏人物档案")
        waitFor("已生成本地预览，文字模型未成功调用：文字模型尚未配置")
        assertTrue(shows("当前是本地预览，不是模型蒸馏结果。"))
    }

    @Test
    fun enablesTheMemorialFile() = screen {
        start()
        val grandma = member("周素琴")
        open(grandma)
        click("启用缅怀资料")
        waitFor("缅怀资料已启用，可以进入交流")
        val enabled = persona(grandma)
        // Enabling sets both the enabled flag and the ready status on the server.
        assertTrue(enabled.enabled && enabled.status == "ready" && shows("已启用"))
    }
}
