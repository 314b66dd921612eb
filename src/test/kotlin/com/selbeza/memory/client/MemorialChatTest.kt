package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.RelationshipResolution
import com.selbeza.memory.standin.GenealogyStandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MemorialChatTest : StandInFixture() {
    /**
     * 4096 bytes whose values cycle from 0 to 250, so the upload is not all zeros.
     */
    private val speech = ByteArray(4096) { (it % 251).toByte() }

    @Test
    fun memorialMembersAndTheDeepLinkedMember() = runBlocking {
        val (_, ids) = demo()
        val enabled = api.listMembers(session).filter { it.memorialEnabled }
        assertEquals(listOf("林远山"), enabled.map { it.displayName })
        val linked = api.getMember(session, ids.getValue("林远山"))
        // getMember for the deep-linked id must return the same object that listMembers produced.
        assertEquals(enabled.single(), linked)
        assertTrue(linked.personaId.isNotBlank() && linked.deathDate.startsWith("2009"))
    }

    @Test
    fun textChatStartsANewChatAndRecoversALostOne() = runBlocking {
        val (gid, ids) = demo()
        val first = api.sendChat(session, gid, ids.getValue("林远山"), "爷爷，院子里的茉莉开了", "")
        assertEquals("llm", first.source)
        assertTrue(first.replyText.contains("茉莉"))
        // An unknown chat id falls back to the member's existing chat rather than failing.
        val lost = api.sendChat(session, gid, ids.getValue("林远山"), "还记得我吗", "no-such-chat")
        assertEquals(first.chatId, lost.chatId)
        assertEquals(first.chatId, api.getMember(session, ids.getValue("林远山")).chatId)
        try {
            api.sendChat(session, gid, ids.getValue("周素琴"), "外婆", "")
            fail("chat with a member whose memorial is off")
        } catch (error: GenealogyApiException) {
            assertTrue(error.message!!.contains("纪念资料"))
        }
    }

    @Test
    fun voiceTurnOnALostChatIsPreparedAgainAndBringsReplyAudio() = runBlocking {
        val (gid, ids) = demo()
        // The duration argument 4 shows up in the transcript, and the lost chat id 404404 is
        // replaced by a newly prepared chat.
        val turn = api.sendVoiceChat(session, gid, ids.getValue("林远山"), "404404", speech, "call-1.m4a", "audio/mp4", 4)
        assertNotEquals("404404", turn.chatId)
        assertTrue(turn.transcript.contains("4 秒"))
        assertTrue(turn.hasReplyAudio && turn.replyText.isNotBlank())
        // Reply audio starts with the RIFF tag, and downloading it again by message id returns
        // identical bytes.
        assertEquals("RIFF", String(turn.replyAudio!!.copyOf(4)))
        val again = api.downloadChatMessageAudio(session, gid, turn.chatId, turn.replyMessageId)
        assertTrue(again.contentEquals(turn.replyAudio))
        val capabilities = api.getMemorialCapabilities(session, gid)
        assertTrue(capabilities.asrConfigured && capabilities.speechConfigured)
    }

    @Test
    fun missingReplyAudioIsA404ThatSpeechSynthesisRebuilds() = runBlocking {
        val (gid, ids) = demo()
        val chat = api.sendChat(session, gid, ids.getValue("林远山"), "您好", "")
        // A raw POST to the messages endpoint adds a text-only reply whose id is read from the
        // reply object; no audio exists for it yet.
        val replyId = api.request(session.baseUrl, "POST", "/api/genealogies/$gid/memorial/messages",
            org.json.JSONObject().put("member_id", ids.getValue("林远山")).put("message", "再说一句").put("chat_id", chat.chatId), session.token)
            .getJSONObject("reply").getString("id")
        try {
            api.downloadChatMessageAudio(session, gid, chat.chatId, replyId)
            fail("text reply had audio")
        } catch (error: GenealogyApiException) {
            assertEquals(404, error.statusCode)
            assertTrue(error.message!!.contains("音频不存在"))
        }
        val rebuilt = api.synthesizeChatMessageSpeech(session, gid, chat.chatId, replyId)
        assertTrue(rebuilt.optString("audio_path").isNotBlank())
        assertTrue(api.downloadChatMessageAudio(session, gid, chat.chatId, replyId).isNotEmpty())
    }

    @Test
    fun confirmedRelationshipIsSavedAndCarriedIntoTheChat() = runBlocking {
        val (gid, ids) = demo()
        val grandpa = ids.getValue("林远山")
        assertNull(api.savedRelationship(session, gid, grandpa))
        // Picking the viewer by member id yields labels in both directions and a gap of two
        // generations; a free-text description alone can also resolve, while an unclear one
        // reports resolved as false.
        val picked = api.resolveRelationship(session, gid, grandpa, ids.getValue("林晓"), null)
        assertEquals("爷爷" to "孙子", picked.targetLabel to picked.viewerLabel)
        assertEquals(2, picked.generationGap)
        val described = api.resolveRelationship(session, gid, grandpa, "", "他是我外公")
        assertEquals("外公" to "description", described.targetLabel to described.source)
        assertEquals(false, api.resolveRelationship(session, gid, grandpa, null, "说不清").resolved)
        val chat = api.confirmRelationship(session, gid, grandpa, picked)
        assertEquals("爷爷", chat.relationshipLabel)
        assertEquals("林晓", chat.viewerMemberName)
        assertEquals(picked, api.savedRelationship(session, gid, grandpa))
        assertEquals("爷爷", api.getMember(session, grandpa).relationshipToViewer)
        // The confirmed viewer label is carried into the chat, so the reply opens with it.
        assertTrue(api.sendChat(session, gid, grandpa, "想您了", chat.chatId).replyText.startsWith("孙子"))
    }
}

class MemorialChatWithoutRecognitionTest : StandInFixture(GenealogyStandInServer.ALL_SERVICES - "asr" - "llm") {
    @Test
    fun voiceTurnReportsUnconfiguredRecognitionAndTextFallsBack() = runBlocking {
        val (gid, ids) = demo()
        val turn = api.sendVoiceChat(session, gid, ids.getValue("林远山"), "", ByteArray(4096), "chat-1.m4a", "audio/mp4", 3)
        assertEquals("", turn.transcript)
        assertTrue(turn.asrError.contains("尚未配置"))
        assertEquals(false, api.getMemorialCapabilities(session, gid).asrConfigured)
        // Without llm, the text reply comes from some other source.
        assertNotEquals("llm", api.sendChat(session, gid, ids.getValue("林远山"), "您好", turn.chatId).source)
        assertEquals(false, api.modelStatus(session).configured)
    }
}
