/*
 * Answers a conversation request by choosing among the personal engine, the local grounded engine
 * and the genealogy server's chat. A request only reaches the server when it has both a genealogy
 * id and a member id, the mode is not USER, and a login session exists. Server chat ids are stored
 * in chatSessions, keyed by genealogy and member, so later messages reuse them. API and other
 * exceptions are turned into fallback replies rather than being thrown.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest

/**
 * A null session is allowed, and the earlier branches never touch it.
 */
class GenealogyConversationEngine(
    private val session: GenealogySession?,
    private val api: GenealogyApiClient,
    private val settings: LlmSettings,
    private val chatSessions: GenealogyChatSessions = GenealogyChatSessions(),
    private val localEngine: ConversationEngine = GroundedConversationEngine(),
    private val personalEngine: ConversationEngine = RemoteConversationEngine(settings = settings),
) : ConversationEngine {
    override suspend fun reply(request: ConversationRequest): ConversationReply {
        val genealogyId = request.persona.genealogyId
        val memberId = request.persona.memberId
        // Server chat needs both ids, so a blank or null memberId such as "" sends the request to
        // the personal or local engine.
        if (genealogyId.isNullOrBlank() || memberId.isNullOrBlank()) {
            if (settings.mode == LlmMode.USER) return personalEngine.reply(request)
            return localEngine.reply(request).copy(
                notice = "内置模型只用于家谱成员；本机档案可改用\u201c自己的大模型\u201d。",
            )
        }
        if (settings.mode == LlmMode.USER) {
            // The personal engine is used only when isReady passes; otherwise the local reply
            // carries a notice asking for provider settings.
            return if (settings.userProvider.isReady()) {
                personalEngine.reply(request)
            } else {
                localEngine.reply(request).copy(
                    notice = "请先在设置中填写自己的大模型地址、模型名和 Key。",
                )
            }
        }
        val activeSession = session ?: return localEngine.reply(request).copy(
            notice = "登录家谱后可使用管理员配置的内置模型。",
        )
        return try {
            // Without a remembered session, the chat id sent is an empty string.
            val chatId = chatSessions.find(genealogyId, memberId)?.chatId.orEmpty()
            val result = api.sendChat(
                session = activeSession,
                genealogyId = genealogyId,
                memberId = memberId,
                message = request.userText,
                chatId = chatId,
            )
            // The server's chat id is kept, so the next message continues the same chat.
            if (result.chatId.isNotBlank() && result.chatId != chatId) {
                chatSessions.remember(genealogyId, memberId, ServerChatSession(result.chatId, memberId = memberId))
            }
            ConversationReply(
                text = result.replyText.ifBlank { "这次没有收到有效回复，请稍后再试。" },
                isFallback = result.source != "llm",
                notice = if (result.source == "llm") null else "家谱管理员尚未配置可用的文字模型，当前为本地基础回复。",
            )
        } catch (error: GenealogyApiException) {
            ConversationReply(
                text = "暂时没能连接到 ${request.persona.name} 的家谱对话服务，请稍后再试。",
                isFallback = true,
                notice = when {
                    // A 401 status gets a fixed re-login notice; other statuses fall back to the
                    // exception message.
                    error.statusCode == 401 -> "家谱登录已过期，请退出账号后重新登录。"
                    else -> error.message ?: "家谱对话服务暂不可用"
                },
            )
        } catch (error: Exception) {
            ConversationReply(
                text = "暂时没能连接到家谱对话服务，请检查网络后再试。",
                isFallback = true,
                notice = error.message ?: "网络连接失败",
            )
        }
    }

    /**
     * Ready means enabled with non-blank baseUrl, model and apiKey.
     */
    private fun LlmProviderConfig.isReady(): Boolean =
        enabled && baseUrl.isNotBlank() && model.isNotBlank() && apiKey.isNotBlank()
}
