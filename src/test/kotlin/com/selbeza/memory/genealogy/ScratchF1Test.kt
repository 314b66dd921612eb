package com.selbeza.memory.genealogy

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import com.selbeza.memory.domain.GenealogyInvite
import com.selbeza.memory.domain.GenealogyMemberRecord
import com.selbeza.memory.domain.GenealogyRestoreResult
import com.selbeza.memory.ui.screens.GenealogyMembersScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScratchF1Test : com.selbeza.memory.client.StandInFixture() {
    @Test
    fun invite() = runComposeUiTest {
        val members = (1..5).map { GenealogyMemberRecord("m$it", "g", "人$it") }
        setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                GenealogyMembersScreen(null, members, false, null, {}, {}, {}, { api.createInvite(session, demo().first).also { println("F1DBG got " + it) } }, { ByteArray(1) }, { GenealogyRestoreResult("", "", 0, "") }, {})
            }
        }
        println("F1DBG shown")
        onNode(hasScrollAction()).performScrollToNode(hasText("邀请家人加入家谱"))
        onNodeWithText("邀请家人加入家谱").performClick()
        println("F1DBG after click")
        var n = 0
        waitUntil(timeoutMillis = 10_000) { println("F1DBG cond " + (n++)); onAllNodesWithText("只读", substring = true).fetchSemanticsNodes().isNotEmpty() }
        println("F1DBG found")
    }
}
