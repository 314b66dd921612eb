/*
 * Renders each genealogy screen on its own under Robolectric and the Compose UI test APIs. Every
 * action the screen takes goes through lambdas that call the fixture's api with its session. Small
 * helpers provide the application as LocalContext, find text fields by their placeholder, scroll
 * the one scrollable node, and block on suspend calls. Most tests load the demo data first through
 * demoData, then act on the screen and check both the callbacks it fired and the state read back
 * through the api. Tests that need system pickers install an ActivityResultDevice handler, and
 * clearDevice removes it after every test.
 */
package com.selbeza.memory.genealogy

import android.net.Uri
import androidx.activity.result.ActivityResultDevice
import androidx.activity.result.ActivityResultHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.client.StandInFixture
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogyRestoreResult
import com.selbeza.memory.domain.GenealogySummary
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.settings.awaitText
import com.selbeza.memory.ui.screens.CreateGenealogyScreen
import com.selbeza.memory.ui.screens.GenealogyListScreen
import com.selbeza.memory.ui.screens.GenealogyMemberEditScreen
import com.selbeza.memory.ui.screens.GenealogyMemberProfileScreen
import com.selbeza.memory.ui.screens.GenealogyMembersScreen
import com.selbeza.memory.ui.screens.MemorialSplitScreen
import com.selbeza.memory.ui.screens.RelationshipConfirmScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

/** The genealogy screens driven as the root drives them, against the genealogy stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GenealogyScreensTest : StandInFixture() {
    /**
     * The handler is a global slot, so clearing it keeps one test's picker answers from reaching
     * the next test.
     */
    @After
    fun clearDevice() {
        ActivityResultDevice.handler = null
    }

    /**
     * Provides the Robolectric application as LocalContext. This is the same object whose content
     * resolver the backup test shadows, so URIs the screens open reach the registered streams.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication(), content = content)
    }

    /**
     * Fields are matched by placeholder or current text. Requiring a set-text action keeps labels
     * and buttons with the same text from matching.
     */
    private fun ComposeUiTest.field(text: String) = onNode(hasSetTextAction() and hasText(text))

    /**
     * Assumes exactly one scrollable node is on screen. It scrolls until a node containing the
     * text is composed, then returns that node by substring match.
     */
    private fun ComposeUiTest.scrollTo(text: String) =
        onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)).let { onNodeWithText(text, substring = true) }

    private fun ComposeUiTest.await(text: String) = awaitText(text, substring = true)

    /**
     * Blocks the test thread on a suspend api call, both inside screen callbacks and when
     * assertions read server state.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Returns the demo genealogy's summary, found by the id that demo returns, along with its
     * member list and demo's name-to-id map. single throws if that id is listed zero times or more
     * than once.
     */
    private fun demoData(): Triple<GenealogySummary, List<GenealogyMemberRecord>, Map<String, String>> {
        val (gid, ids) = demo()
        return Triple(call { api.listGenealogies(session) }.single { it.id == gid }, call { api.genealogyMembers(session, gid).members }, ids)
    }

    @Test
    fun homeListsGenealogiesAndOpensOne() = runConfinedComposeUiTest {
        val genealogies = call { api.listGenealogies(session) }
        var opened: String? = null
        var creates = 0
        // Only the last two callbacks are observed: the second records the opened id and the third
        // counts create clicks.
        show { GenealogyListScreen(genealogies, false, "家谱已同步", {}, { opened = it }, { creates++ }) }
        onNodeWithText("1 部 · 含演示").assertExists()
        onNodeWithText("家谱已同步").assertExists()
        onNodeWithText("林氏家谱（演示）").performClick()
        assertEquals(genealogies.single().id, opened)
        // Only demo genealogies: the hint card offers quick creation.
        onNodeWithText("目前只有演示家谱").assertExists()
        onNodeWithText("在 App 中快速创建家谱").performClick()
        assertEquals(1, creates)
    }

    @Test
    fun createGenealogyThenSeeItListed() = runConfinedComposeUiTest {
        // Held in Compose state so that setting it from the created callback recomposes the
        // content from the form to the list.
        var listed by mutableStateOf<List<GenealogySummary>?>(null)
        var createdId: String? = null
        show {
            // The form shows while listed is null. Once the created callback fills listed, the
            // list replaces the form.
            listed?.let { GenealogyListScreen(it, false, null, {}, {}, {}) }
                ?: CreateGenealogyScreen({ name, text -> api.createGenealogy(session, name, text) }, { id ->
                    createdId = id
                    // The list is fetched synchronously inside the callback, so the first
                    // recomposition of the list already contains the new genealogy.
                    listed = runBlocking { api.listGenealogies(session) }
                }, {})
        }
        val create = onNode(hasText("创建家谱") and hasClickAction())
        // With the name field still empty, the create button starts disabled.
        create.assertIsNotEnabled()
        // The name is typed with surrounding spaces, and the assertion below expects it to be
        // stored trimmed.
        field("例如：湖州林氏家谱").performTextInput("  湖州林氏家谱 ")
        field("可留空：堂号、迁徙、修谱缘起").performTextInput("敦本堂")
        create.performClick()
        // Waits until the heading counts two genealogies: the demo one plus the one just created.
        await("2 部 · 含演示")
        val created = listed!!.single { it.id == createdId }
        assertEquals("湖州林氏家谱" to "敦本堂", created.name to created.description)
        onNodeWithText("目前只有演示家谱").assertDoesNotExist()
    }

    /**
     * Shows the demo genealogy's members with the invite, backup and restore actions wired to the
     * api. It returns how many refreshes the screen requested by the time it went idle. The count
     * is read once, right after waitForIdle, so later refreshes are not included.
     */
    private fun ComposeUiTest.showMembers(onOpen: (String) -> Unit = {}, onRestored: (GenealogyRestoreResult) -> Unit = {}): Int {
        val (summary, members) = demoData()
        var refreshes = 0
        show {
            GenealogyMembersScreen(
                summary, members, false, null, {}, { refreshes++ }, onOpen,
                { api.createInvite(session, summary.id) }, { api.exportBackup(session, summary.id) },
                { api.restoreBackup(session, it) }, onRestored,
            )
        }
        waitForIdle()
        return refreshes
    }

    @Test
    fun membersSearchAndOpen() = runConfinedComposeUiTest {
        var opened: String? = null
        // Showing the screen is expected to request exactly one refresh.
        assertEquals(1, showMembers(onOpen = { opened = it }))
        onNodeWithText("5 位成员 · 3 世 · 2 位已故").assertExists()
        // Filtering by an occupation word keeps 林远山 and hides 周素琴.
        field("姓名、籍贯、职业或生平").performTextInput("木匠")
        onNodeWithText("周素琴").assertDoesNotExist()
        onNodeWithText("林远山").performClick()
        assertEquals(demo().second["林远山"], opened)
        // Clearing the field brings the placeholder back, which is why the field is found by the
        // placeholder on the next line.
        field("木匠").performTextClearance()
        field("姓名、籍贯、职业或生平").performTextInput("上海")
        // No demo member matches this place, so the empty-result message appears and must be
        // scrolled into view.
        scrollTo("没有找到匹配的成员").assertExists()
    }

    @Test
    fun membersInviteBackupAndRestore() = runConfinedComposeUiTest {
        // The picked document: what the app writes to it is read back on restore.
        val uri = Uri.parse("content://documents/backup.zip")
        // One buffer backs both streams: the bytes written by the backup are exactly what the
        // restore reads.
        val saved = ByteArrayOutputStream()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).apply {
            registerOutputStream(uri, saved)
            registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) }
        }
        val names = mutableListOf<String>()
        // The save picker receives the uri and the suggested file name is recorded. The open
        // picker receives the same uri. Any other contract gets no answer.
        ActivityResultDevice.handler = ActivityResultHandler { contract, input, deliver ->
            when (contract) {
                is ActivityResultContracts.CreateDocument -> deliver(uri.also { names += input as String })
                is ActivityResultContracts.OpenDocument -> deliver(uri)
                else -> Unit
            }
        }
        var restored: GenealogyRestoreResult? = null
        showMembers(onRestored = { restored = it })
        scrollTo("邀请家人加入家谱").performClick()
        await("加入「林氏家谱（演示）」 · 只读")

        scrollTo("备份家谱").performClick()
        await("家谱备份已保存到所选位置。")
        // The suggested backup file name is built from the genealogy's name.
        assertEquals(listOf("nianxiang-林氏家谱（演示）-备份.zip"), names)
        // A readable first entry shows that the saved bytes form a zip archive.
        assertNotNull(ZipInputStream(ByteArrayInputStream(saved.toByteArray())).nextEntry)

        scrollTo("恢复家谱").performClick()
        // Restore finishes asynchronously, so the test waits on the onRestored callback rather
        // than on any text.
        awaitCondition("the restore") { restored != null }
        assertEquals(5, restored!!.memberCount)
        // After the restore the list holds two genealogies, so the backup is added alongside the
        // demo genealogy instead of replacing it.
        assertEquals(2, call { api.listGenealogies(session) }.size)
    }

    @Test
    fun profileOffersEditOnlyToEditors() = runConfinedComposeUiTest {
        val (summary, members) = demoData()
        val member = members.single { it.name == "林远山" }
        // Kept in Compose state so that changing the role recomposes the profile with a new
        // canEdit value.
        var role by mutableStateOf("viewer")
        val calls = mutableListOf<String>()
        show {
            GenealogyMemberProfileScreen(
                member, summary.name, summary.copy(role = role).canEdit, "person-1", {},
                { calls += "memorial:$it" }, { calls += "persona" }, { calls += "edit" },
            )
        }
        onNodeWithText("男 · 1928-03-02 - 2009-11-17 · 第 1 世").assertExists()
        onNodeWithText("编辑家谱资料").assertDoesNotExist()
        // Switching to the role the demo summary actually carries makes the edit button appear.
        role = summary.role
        onNodeWithText("编辑家谱资料").performClick()
        onNodeWithText("打开人物档案").performClick()
        onNodeWithText("进入缅怀").performClick()
        // The memorial callback receives the person id passed to the screen, person-1.
        assertEquals(listOf("edit", "persona", "memorial:person-1"), calls)
    }

    @Test
    fun memberEditRefusesBlankNameThenSaves() = runConfinedComposeUiTest {
        val (summary, members) = demoData()
        val member = members.single { it.name == "林晓" }
        var saved = 0
        show { GenealogyMemberEditScreen(member, summary.name, {}, { api.updateMember(session, summary.id, it) }, { saved++ }) }
        // Clearing the name makes the placeholder show, and the later lookup finds the field by
        // that placeholder.
        field("林晓").performTextClearance()
        onNodeWithText("保存并同步").performClick()
        // Saving with a blank name shows a validation message.
        scrollTo("请填写姓名").assertExists()
        // Brings the empty name field, now identified by its placeholder, into view before typing.
        scrollTo("必填")
        field("必填").performTextInput("林晓明")
        scrollTo("例如：教师")
        field("例如：教师").performTextInput("教师")
        onNodeWithText("保存并同步").performClick()
        awaitCondition("the save") { saved == 1 }
        val after = call { api.genealogyMembers(session, summary.id) }.members.single { it.id == member.id }
        // The copy read back from the server has the new name and occupation and still has
        // generation 3.
        assertEquals(Triple("林晓明", "教师", 3), Triple(after.name, after.occupation, after.generation))
    }

    @Test
    fun describeResolveAndConfirmRelationship() = runConfinedComposeUiTest {
        val (summary, members) = demoData()
        val target = members.single { it.name == "林远山" }
        var chatId: String? = null
        show {
            RelationshipConfirmScreen(
                target, members, {},
                { viewer, text -> api.resolveRelationship(session, summary.id, target.id, viewer, text) },
                { api.savedRelationship(session, summary.id, target.id) },
                { resolution -> api.confirmRelationship(session, summary.id, target.id, resolution).chatId.also { chatId = it } },
            )
        }
        // The confirm button stays disabled until a relationship has been resolved.
        val confirm = onNode(hasText("确认关系，进入缅怀对话") and hasClickAction())
        confirm.assertIsNotEnabled()
        // Switches to a free-text description, which the screen passes to the api's
        // resolveRelationship.
        onNodeWithText("我自己描述").performClick()
        field("例如：他是我爷爷；我是他的孙子；他是我父亲的哥哥").performTextInput("他是我爷爷")
        onNodeWithText("解析这段关系").performClick()
        // The resolved label must be shown before confirming is possible.
        await("你称 林远山 为「爷爷」")
        confirm.performClick()
        awaitCondition("the chat opening") { chatId != null }
        // Confirmation is persisted: reading it back through savedRelationship returns the same
        // label.
        assertEquals("爷爷", call { api.savedRelationship(session, summary.id, target.id) }?.targetLabel)
    }

    @Test
    fun memorialSidebarSearchesAcrossGenealogies() = runConfinedComposeUiTest {
        // Destructuring the Triple gives the name-to-id map used to build the key in the set
        // below.
        val (summary, members, ids) = demoData()
        var searches = 0
        show {
            MemorialSplitScreen(
                listOf(summary), false, null, mapOf(summary.id to members), null, emptyMap(), null, null, null,
                setOf("${summary.id}:${ids["林远山"]}"), true, {}, {}, {}, {}, { searches++ }, {}, {}, {},
            )
        }
        // The query combines a generation and a status, and only 林远山 matches both.
        field("姓名、世代、生卒、职业或档案状态").performTextInput("第1世 已开启")
        await("匹配 1 位，共 1 部家谱")
        onNodeWithText("林远山").assertExists()
        onNodeWithText("周素琴").assertDoesNotExist()
        // Typing must have triggered the search callback at least once.
        assertTrue(searches > 0)
    }

    @Test
    fun memorialSidebarOffersCreationWhenLoadingFailed() = runConfinedComposeUiTest {
        var creates = 0
        show {
            MemorialSplitScreen(
                emptyList(), false, "家谱加载失败", emptyMap(), null, emptyMap(), null, null, null,
                emptySet(), true, {}, {}, {}, {}, {}, {}, { creates++ }, {},
            )
        }
        onNodeWithText("点击下方创建家谱，或稍后点击右上角刷新重试。").assertExists()
        // The text appears on more than one node, so the first one is clicked.
        onAllNodesWithText("创建家谱")[0].performClick()
        assertEquals(1, creates)
    }
}
