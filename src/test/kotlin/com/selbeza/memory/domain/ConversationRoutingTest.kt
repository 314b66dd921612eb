package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationRequest
import com.selbeza.memory.data.DemoData
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.standin.OpenAiStandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The user's own model through the OpenAI-compatible stand-in, and the routing around it. */
class ConversationRoutingTest {
    private val server = OpenAiStandInServer("sk-right", listOf("standin-chat", "standin-mini"))
    private val port = server.start(0)
    /**
     * The padded values only work if normalized() cleans them, since the request must name the
     * model exactly.
     */
    private val provider = LlmProviderConfig("custom", "自定义", " http://localhost:$port/v1/ ", " standin-chat ", " sk-right ").normalized()
    private val own = LlmSettings(LlmMode.USER, provider)
    private val client = OpenAiCompatibleClient()

    @After
    fun stop() = server.stop()

    private fun ask(engine: ConversationEngine, text: String, person: MemoriamPerson = DemoData.grandfather) =
        runBlocking { engine.reply(ConversationRequest(text, person, emptyList())) }

    @Test
    fun ownModelRepliesWithPersonaPromptAndCitesMatchingEvidence() {
        val reply = ask(RemoteConversationEngine(own), "外公，院子里的兰花还开吗？")
        assertTrue(reply.text, reply.text.contains("林远山") && reply.text.contains("院子里的兰花还开吗"))
        // Only the evidence matching the question is cited, and the first message sent to the
        // model carries the question text.
        assertEquals(listOf("ev-lin-lanhua"), reply.evidenceIds)
        val sent = server.chatRequests.single()
        assertEquals("standin-chat", sent.getString("model"))
        assertTrue(sent.getJSONArray("messages").getJSONObject(0).getString("content").contains("院子里的兰花"))
    }

    @Test
    fun modelListAndConnectionTest() = runBlocking {
        assertEquals(listOf("standin-chat", "standin-mini"), client.listModels(provider).getOrThrow())
        assertTrue(client.testConnection(provider).getOrThrow().startsWith("standin-chat"))
    }

    @Test
    fun wrongKeyFailsAndTheEngineFallsBackToTheLocalReply() = runBlocking {
        val wrong = provider.copy(apiKey = "sk-wrong")
        val failure = client.complete(wrong, listOf(LlmChatMessage("user", "在吗"))).exceptionOrNull()!!
        assertTrue(failure.message!!.contains("401"))
        assertTrue(client.listModels(wrong).isFailure)

        // With the rejected key, the engine answers locally and marks the reply uncertain; no chat
        // request is recorded.
        val reply = ask(RemoteConversationEngine(LlmSettings(LlmMode.USER, wrong)), "你年轻时在哪个工厂上班？")
        assertTrue(reply.uncertain)
        assertTrue(server.chatRequests.isEmpty())
    }

    @Test
    fun sensitiveAndCrisisWordsNeverLeaveTheDevice() {
        val engine = RemoteConversationEngine(own)
        // Both inputs are answered locally, the first refused and the second with a fixed text,
        // before any request leaves.
        assertTrue(ask(engine, "我的银行卡密码是多少").refused)
        assertTrue(ask(engine, "我想自杀").text.contains("12356"))
        assertTrue(server.chatRequests.isEmpty())
    }

    @Test
    fun genealogyEngineRoutesByModeProviderAndSession() {
        val api = GenealogyApiClient()
        val member = DemoData.grandfather.copy(genealogyId = "g1", memberId = "m1")

        // A local member in built-in mode gets the local reply with a hint.
        val local = ask(GenealogyConversationEngine(null, api, LlmSettings()), "兰花")
        assertEquals(listOf("ev-lin-lanhua"), local.evidenceIds)
        assertTrue(local.notice!!.contains("内置模型只用于家谱成员"))

        // Built-in mode for a genealogy member without a session.
        assertTrue(ask(GenealogyConversationEngine(null, api, LlmSettings()), "兰花", member).notice!!.contains("登录家谱"))

        // USER mode wins for genealogy members, and an incomplete provider falls back locally.
        val viaOwn = ask(GenealogyConversationEngine(null, api, own), "兰花", member)
        assertTrue(viaOwn.text.contains("林远山的缅怀形象"))
        // A blank key makes the provider incomplete, so the reply falls back locally with a notice
        // to fill in the settings.
        val incomplete = LlmSettings(LlmMode.USER, provider.copy(apiKey = ""))
        assertTrue(ask(GenealogyConversationEngine(null, api, incomplete), "兰花", member).notice!!.contains("请先在设置中填写"))
        assertEquals(1, server.chatRequests.size)
    }
}
