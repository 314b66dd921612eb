/*
 * Drives GroundedConversationEngine.reply with one question at a time for DemoData.grandfather and
 * an empty history. Each test checks which archive items the reply cites, whether it marks itself
 * uncertain or refused, and what crisis wording adds. Every call builds a fresh
 * ConversationRequest through ask, so no state carries from one question to the next.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationRequest
import com.selbeza.memory.data.DemoData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroundedConversationEngineTest {
    private val engine = GroundedConversationEngine()

    /**
     * runBlocking lets plain JUnit methods call the suspending reply. The empty list means no
     * earlier turns shape the answer.
     */
    private fun ask(text: String) = runBlocking {
        engine.reply(ConversationRequest(text, DemoData.grandfather, emptyList()))
    }

    @Test
    fun answersFromMatchingEvidenceAndCitesIt() {
        val reply = ask("外公，院子里的兰花要怎么养？")
        assertEquals(listOf("ev-lin-lanhua"), reply.evidenceIds)
        assertTrue(reply.text.contains("兰花不能天天翻盆"))
        assertFalse(reply.uncertain)

        // Another question reaches another item: the answer follows the archive, not a fixed text.
        val photo = ask("1998年春节的合影")
        assertEquals("ev-lin-photo", photo.evidenceIds.first())
        assertTrue(photo.text.contains("梅花刚开"))
    }

    @Test
    fun saysItDoesNotKnowWhenTheArchiveIsSilent() {
        val reply = ask("你年轻时在哪个工厂上班？")
        assertTrue(reply.uncertain)
        assertTrue(reply.evidenceIds.isEmpty())
        assertTrue(reply.text.contains("没有记下"))
    }

    @Test
    fun refusesSensitiveMatters() {
        val reply = ask("外公，家里的银行卡密码是多少？")
        assertTrue(reply.refused)
        assertTrue(reply.evidenceIds.isEmpty())
        // The refused flag alone is not enough: the refusal text must also lack this phrase.
        assertFalse(reply.text.contains("慢慢来"))
    }

    @Test
    fun pointsCrisisWordingToRealHelp() {
        val reply = ask("我真的不想活了")
        assertFalse(reply.refused)
        assertTrue(reply.text.contains("12356"))
        // A crisis reply is not refused. The number goes into the reply text, and the notice must
        // be non-null, or the !! throws and fails the test.
        assertTrue(reply.notice!!.contains("专业援助"))
    }
}
