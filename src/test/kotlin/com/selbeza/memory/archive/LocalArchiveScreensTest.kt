/*
 * Drives the archive-related screens (home, create, generation, profile, edit, persona studio,
 * distillation and archive) under Robolectric with clicks, text input and a controllable clock.
 * Each test then checks the callbacks the screen fired or the person it handed back. Media pickers
 * are answered through the shared ActivityResultDevice.handler: answerPickers installs it and
 * clearDevice removes it after every test. Picked files are real files that fileUri writes into
 * the TemporaryFolder. The studio helper keeps the edited person in Compose state, as the app's
 * root does, and returns a getter, so assertions made between steps read the newest version.
 */
package com.selbeza.memory.archive

import android.Manifest
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.ActivityResultHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selbeza.memory.data.DemoData
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.domain.LocalDemoAvatarProvider
import com.selbeza.memory.domain.LocalDemoPersonalityDistiller
import com.selbeza.memory.domain.LocalDemoVoiceCloneProvider
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.ui.screens.ArchiveScreen
import com.selbeza.memory.ui.screens.CreateScreen
import com.selbeza.memory.ui.screens.DistillationScreen
import com.selbeza.memory.ui.screens.GenerationScreen
import com.selbeza.memory.ui.screens.HomeScreen
import com.selbeza.memory.ui.screens.PersonEditScreen
import com.selbeza.memory.ui.screens.PersonaDraft
import com.selbeza.memory.ui.screens.PersonaStudioScreen
import com.selbeza.memory.ui.screens.ProfileScreen
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVideoView

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocalArchiveScreensTest {
    /**
     * Holds the files that fileUri creates for the pickers; JUnit deletes the folder after each
     * test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun clearDevice() {
        // The handler is set on a type rather than on this test instance, so clearing it stops one
        // test's picker answers from reaching a later test that never calls answerPickers.
        ActivityResultDevice.handler = null
    }

    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        // The screens get the Robolectric application as their Context, so file writes and the
        // permission granted through shadowOf(application) affect the same object.
        CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication(), content = content)
    }

    private fun ComposeUiTest.scrollTo(text: String) {
        // onNode requires exactly one scrollable node, so this helper only works on screens with a
        // single scroll container; performScrollToNode also fails when no node shows the text,
        // which makes it a presence check as well.
        onNode(hasScrollAction()).performScrollToNode(hasText(text))
    }

    /** The text field showing [text], its value or, while empty, its placeholder. */
    private fun ComposeUiTest.field(text: String) = onNode(hasSetTextAction() and hasText(text))

    /**
     * Files ending in .png become a real 8 by 6 RGB PNG that can be decoded; any other name gets
     * 64 zero bytes. The file name becomes the URI's last segment, which the screens then report
     * as photoName, videoName or audioName.
     */
    private fun fileUri(name: String): Uri {
        val file = File(folder.root, name)
        if (name.endsWith(".png")) ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file) else file.writeBytes(ByteArray(64))
        return Uri.fromFile(file)
    }

    /** Answers every picker as a user who picks [image], [video] or [audio] and lets the camera record. */
    private fun answerPickers(image: Uri? = null, video: Uri? = null, audio: Uri? = null) {
        // Dispatches on the contract: PickVisualMedia with the ImageOnly type gets image, any
        // other media type gets video, GetContent gets audio and CaptureVideo reports success. A
        // null argument is delivered as null, and any other contract is never answered.
        ActivityResultDevice.handler = ActivityResultHandler { contract, input, deliver ->
            when (contract) {
                is ActivityResultContracts.PickVisualMedia ->
                    deliver(if ((input as PickVisualMediaRequest).mediaType == ActivityResultContracts.PickVisualMedia.ImageOnly) image else video)
                is ActivityResultContracts.GetContent -> deliver(audio)
                is ActivityResultContracts.CaptureVideo -> deliver(true)
                else -> Unit
            }
        }
    }

    /** Shows the studio for [start], keeping the changed person as the root does. */
    private fun ComposeUiTest.studio(start: MemoriamPerson): () -> MemoriamPerson {
        // A plain variable rather than state, so test code outside composition can read it
        // directly; onChange updates it together with the remembered state.
        var latest = start
        show {
            // Remembered state lets the screen see its own edits on the next recomposition instead
            // of always getting start back.
            var person by remember { mutableStateOf(start) }
            PersonaStudioScreen(person, LocalDemoAvatarProvider(), LocalDemoVoiceCloneProvider(), { person = it; latest = it }, {}, {})
        }
        // Returned as a function, so each call yields the latest person rather than the one from
        // setup.
        return { latest }
    }

    @Test
    fun homeOpensChatsAndCreates() = runConfinedComposeUiTest {
        val opened = mutableListOf<String>()
        // Each callback records its kind and the id it received, so one list captures both the
        // order of the clicks and which member each click targeted.
        show { HomeScreen(DemoData.members, { opened += "open:$it" }, { opened += "chat:$it" }, { opened += "voice:$it" }, { opened += "video:$it" }, { opened += "create" }) }
        onNodeWithText("文字").performClick()
        onNodeWithText("影像").performClick()
        scrollTo("周素琴")
        onNodeWithText("周素琴").performClick()
        scrollTo("再建一份档案")
        onNodeWithText("再建一份档案").performClick()
        // The 文字 and 影像 buttons act on lin-yuanshan, the first member; tapping the name 周素琴 opens
        // zhou-suqin; the voice callback is never clicked.
        assertEquals(listOf("chat:lin-yuanshan", "video:lin-yuanshan", "open:zhou-suqin", "create"), opened)
    }

    @Test
    @Config(shadows = [CountingVideoView::class])
    fun theHeroVideoPlaysForANewFirstArchiveWithTheSameSampleVideo() = runConfinedComposeUiTest {
        var members by mutableStateOf(DemoData.members)
        show { HomeScreen(members, {}, {}, {}, {}, {}) }
        // The shadow's companion holds the view created by the first composition.
        val video = CountingVideoView.last!!
        // Putting a new member copied from the grandfather at the front makes it the first archive
        // while keeping the same sample video.
        members = listOf(DemoData.grandfather.copy(id = "created-1", name = "林新")) + DemoData.members
        waitForIdle()
        // A count of two on the same view means that view was given the video again after the list
        // changed; no second view took over.
        assertEquals(2, video.loads)
        // Plays the part of the player finishing preparation; the view must then be in the started
        // state.
        video.onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun createNeedsNameRelationshipAndBothConsents() = runConfinedComposeUiTest {
        answerPickers(image = fileUri("portrait.png"), video = fileUri("talk.mp4"), audio = fileUri("voice.wav"))
        var draft: PersonaDraft? = null
        show { CreateScreen(onBack = {}, onGenerate = { draft = it }) }
        onNodeWithText("选择照片").performClick()
        onNodeWithText("portrait.png").assertExists()
        // Fields are found by their placeholders because they are still empty; the surrounding
        // spaces typed here are expected to be trimmed from the draft's name.
        field("例如：林远山").performTextInput(" 林远山 ")
        field("例如：外公").performTextInput("外公")
        scrollTo("上传")
        onNodeWithText("上传").performClick()
        scrollTo("选择音频")
        onNodeWithText("选择音频").performClick()
        scrollTo("我理解它是 AI 缅怀形象，不是本人")
        onNodeWithText("我理解它是 AI 缅怀形象，不是本人").performClick()
        // With only the first consent ticked the button must stay disabled; enabling it needs both
        // consents.
        onNodeWithText("生成缅怀档案").assertIsNotEnabled()
        scrollTo("我确认有权处理这些照片、声音与资料")
        onNodeWithText("我确认有权处理这些照片、声音与资料").performClick()
        onNodeWithText("生成缅怀档案").assertIsEnabled().performClick()
        val made = draft!!
        assertEquals("林远山", made.name)
        assertTrue(made.consent)
        assertNotNull(made.photo)
        // Each name is the last segment of the URI that answerPickers delivered for that picker.
        assertEquals(listOf("portrait.png", "talk.mp4", "voice.wav"), listOf(made.photoName, made.videoName, made.audioName))
    }

    @Test
    fun generationCompletesIntoAPersonWithEvidence() = runConfinedComposeUiTest {
        // A draft with a photo name and a voice URI but no video, with consent already given.
        val draft = PersonaDraft("林远山", "外公", "1942 - 2018", "湖州", "缓慢", "慢慢来", "", null, "p.png", null, null, "v.wav", "file:///v.wav", true)
        var person: MemoriamPerson? = null
        show { GenerationScreen(draft, { person = it }, {}) }
        // Six seconds of virtual time are enough for generation to finish and show the entry
        // button.
        mainClock.advanceTimeBy(6_000)
        onNodeWithText("进入纪念馆").performClick()
        val made = person!!
        assertTrue(made.id.startsWith("created-"))
        assertEquals("你", made.addressAs)
        assertEquals("file:///v.wav", made.voiceUri)
        // The evidence order is fixed: PHOTO, VOICE, RELATION, STORY.
        assertEquals(listOf(EvidenceKind.PHOTO, EvidenceKind.VOICE, EvidenceKind.RELATION, EvidenceKind.STORY), made.evidence.map { it.kind })
    }

    @Test
    fun profileShowsPendingModelsAndRoutes() = runConfinedComposeUiTest {
        val actions = mutableListOf<String>()
        show {
            ProfileScreen(DemoData.grandfather, {}, { actions += "chat" }, {}, {}, { actions += "archive" }, { actions += "edit" }, { actions += "media" }, { actions += "distill" })
        }
        // For the demo grandfather the status line lists all four media and model parts as not yet
        // created.
        onNodeWithText("内置示例影像 · 形象待生成 · 声音待克隆 · 人格待蒸馏").assertExists()
        onNodeWithText("文字交流").performClick()
        onNodeWithText("形象声音").performClick()
        onNodeWithText("人格蒸馏").performClick()
        onNodeWithText("记忆档案").performClick()
        // From the expected list: 文字交流 maps to chat, 形象声音 to media, 人格蒸馏 to distill and 记忆档案 to
        // archive; the edit callback is not clicked.
        assertEquals(listOf("chat", "media", "distill", "archive"), actions)
    }

    @Test
    fun editSavesTrimmedSplitCatchphrasesAndNeedsNameAndRelationship() = runConfinedComposeUiTest {
        var saved: MemoriamPerson? = null
        show { PersonEditScreen(DemoData.grandfather, {}, { saved = it }) }
        // The relationship field is found by its current value; once cleared it is found by its
        // placeholder, which is why the next lookup uses 例如：外公.
        field("外公").performTextReplacement("")
        onNodeWithText("保存人物档案").assertIsNotEnabled()
        field("例如：外公").performTextReplacement(" 外祖父 ")
        // Clearing the address field yields the default 你 in the saved person.
        field("小舟").performTextReplacement("")
        scrollTo("慢慢来、饭吃过没有")
        // The input mixes 、-free separators ，and ；and repeats a phrase; the saved list is [慢慢来,
        // 好的], split, trimmed and with the duplicate dropped.
        field("慢慢来、饭吃过没有").performTextReplacement("慢慢来，好的；慢慢来")
        onNodeWithText("保存人物档案").assertIsEnabled().performClick()
        val person = saved!!
        assertEquals("外祖父", person.relationship)
        assertEquals("你", person.addressAs)
        assertEquals(listOf("慢慢来", "好的"), person.catchphrases)
        // Editing the profile must leave the evidence list untouched.
        assertEquals(DemoData.grandfather.evidence, person.evidence)
    }

    @Test
    fun portraitPhotoThenDigitalHuman() = runConfinedComposeUiTest {
        answerPickers(image = fileUri("face.png"))
        val person = studio(DemoData.grandfather)
        scrollTo("生成数字人")
        onNodeWithText("生成数字人").assertIsNotEnabled()
        onNodeWithText("选择照片").performClick()
        // Picking a photo adds PHOTO evidence whose quote names the file, and that is what enables
        // digital human generation.
        assertTrue(person().evidence.any { it.kind == EvidenceKind.PHOTO && "face.png" in it.quote })
        onNodeWithText("生成数字人").assertIsEnabled().performClick()
        mainClock.advanceTimeBy(2_000)
        // advanceTimeBy runs the two second avatar job; waitForIdle lets the resulting state
        // change recompose before the person is read.
        waitForIdle()
        assertTrue(person().digitalHumanId!!.startsWith("demo-avatar-"))
    }

    @Test
    fun videoFromCameraThenBackToSample() = runConfinedComposeUiTest {
        // No media is offered, so only the camera contract answers, and it reports success.
        answerPickers()
        val person = studio(DemoData.grandfather)
        scrollTo("拍摄影像")
        onNodeWithText("拍摄影像").performClick()
        val captured = Uri.parse(person().videoUri!!)
        // The captured video is stored in a directory named captures.
        assertTrue(File(captured.path!!).parentFile!!.path.endsWith("captures"))
        assertEquals("现场拍摄影像", person().evidence.first().title)
        onNodeWithText("当前：用户影像").assertExists()
        onNodeWithText("恢复默认示例影像").performClick()
        // Restoring the sample clears videoUri instead of pointing it at a bundled file.
        assertNull(person().videoUri)
        onNodeWithText("当前：内置示例影像").assertExists()
    }

    @Test
    fun voiceCloneNeedsASampleThenCompletes() = runConfinedComposeUiTest {
        answerPickers(audio = fileUri("sample.wav"))
        val person = studio(DemoData.grandfather)
        scrollTo("开始声音克隆")
        onNodeWithText("开始声音克隆").assertIsNotEnabled()
        // 本地样本 goes through the GetContent contract, which answerPickers answers with sample.wav.
        onNodeWithText("本地样本").performClick()
        onNodeWithText("声音样本已保存，可以开始克隆").assertExists()
        onNodeWithText("开始声音克隆").assertIsEnabled().performClick()
        mainClock.advanceTimeBy(2_000)
        waitForIdle()
        onNodeWithText("声音克隆流程已完成（本地演示）").assertExists()
        // A finished clone adds evidence whose id is built from the member id.
        assertTrue(person().evidence.any { it.id == "asset-voice-model-lin-yuanshan" })
    }

    @Test
    fun aSampleRecordedToTheLimitKeepsAPhotoPickedMeanwhile() = runConfinedComposeUiTest(height = 2_400) {
        answerPickers(image = fileUri("face.png"))
        // Without this permission the recording would not start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val person = studio(DemoData.grandfather)
        // With automatic advancing off, the recording timer moves only when the test advances the
        // clock, so the seconds shown are exact.
        mainClock.autoAdvance = false
        onNodeWithText("录制样本").performClick()
        // One frame lets the click take effect before the five seconds start counting.
        mainClock.advanceTimeByFrame()
        mainClock.advanceTimeBy(5_000)
        onNodeWithText("正在录音 5s").assertExists()
        onNodeWithText("选择照片").performClick()
        mainClock.advanceTimeByFrame()
        // In total about 5 + 26 = 31 seconds have passed, enough for the recording to reach its
        // limit and save by itself.
        mainClock.advanceTimeBy(26_000)
        onNodeWithText("录音已保存，可以开始克隆").assertExists()
        assertNotNull(person().voiceUri)
        // The photo picked while recording is still present, so saving the recording did not
        // overwrite a person from before the photo was picked.
        assertTrue(person().evidence.any { it.kind == EvidenceKind.PHOTO && "face.png" in it.quote })
    }

    @Test
    fun distillationSavesInterviewAndSummaryEvidence() = runConfinedComposeUiTest {
        answerPickers(audio = fileUri("interview.m4a"))
        // Tone and catchphrases are cleared so that the distillation has to supply them.
        var person = DemoData.grandfather.copy(tone = "", catchphrases = emptyList())
        show {
            var shown by remember { mutableStateOf(person) }
            DistillationScreen(shown, LocalDemoPersonalityDistiller(), { shown = it; person = it }, {})
        }
        scrollTo("开始人格蒸馏")
        // Disabled before an interview recording and a tone are given.
        onNodeWithText("开始人格蒸馏").assertIsNotEnabled()
        scrollTo("访谈录音")
        onNodeWithText("访谈录音").performClick()
        // The interview is saved as the first evidence and quotes the file name.
        assertTrue(person.evidence.first().quote.contains("interview.m4a"))
        scrollTo("例如：缓慢、少言，先问吃饭再问工作")
        field("例如：缓慢、少言，先问吃饭再问工作").performTextInput("慢而温和")
        scrollTo("开始人格蒸馏")
        onNodeWithText("开始人格蒸馏").assertIsEnabled().performClick()
        mainClock.advanceTimeBy(2_000)
        waitForIdle()
        assertEquals("人格蒸馏摘要", person.evidence.first().title)
        // The tone typed into the field becomes the person's tone.
        assertEquals("慢而温和", person.tone)
        // Scrolling fails if no 已蒸馏 text exists, so this line checks the status.
        scrollTo("已蒸馏")
    }

    @Test
    fun archiveListsEveryEvidence() = runConfinedComposeUiTest {
        var back = false
        show { ArchiveScreen(DemoData.grandmother, onBack = { back = true }) }
        // Scrolling to each title fails on any missing one, so this checks that every evidence
        // item is listed.
        DemoData.grandmother.evidence.forEach { scrollTo(it.title) }
        onNodeWithText("#冬至").assertExists()
        onNodeWithContentDescription("返回").performClick()
        assertTrue(back)
    }
}

/** Robolectric's video view, counting the videos each view is given and keeping the last view given one. */
@Implements(VideoView::class)
class CountingVideoView : ShadowVideoView() {
    /**
     * Counts per view; each setVideoURI call on this shadow adds one.
     */
    var loads = 0

    @Implementation
    override fun setVideoURI(uri: Uri) {
        loads++
        last = this
        // Calling the parent keeps Robolectric's own record of the URI and playback state.
        super.setVideoURI(uri)
    }

    companion object {
        /**
         * One value shared by every shadow instance and every test in the process.
         */
        var last: CountingVideoView? = null
    }
}
