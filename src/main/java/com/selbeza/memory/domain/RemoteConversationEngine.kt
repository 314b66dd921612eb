package com.selbeza.memory.domain

import com.selbeza.memory.data.ChatRole
import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest

/**
 * Sends the conversation to the user's own OpenAI-compatible provider when one
 * is configured and usable, grounds it on the authorized persona, and keeps the
 * local engine as a fallback so a provider failure never leaves the user
 * without a grounded reply.
 *
 * Before any text leaves the device, sensitive wording (credentials, identity,
 * money, inheritance) and crisis wording are routed to the local engine,
 * never to the model.
 */
class RemoteConversationEngine(
    private val settings: LlmSettings,
    private val client: OpenAiCompatibleClient = OpenAiCompatibleClient(),
) : ConversationEngine {

    private val localEngine = GroundedConversationEngine()

    override suspend fun reply(request: ConversationRequest): ConversationReply {
        // Runs before provider selection, so matching text never reaches the network, whatever the
        // mode.
        if (requiresLocalGuard(request.userText)) {
            // Sensitive or crisis wording stays with the local engine.
            return localEngine.reply(request)
        }
        val providers = when (settings.mode) {
            // Built-in mode has no remote provider here and always answers locally.
            LlmMode.BUILT_IN -> emptyList()
            LlmMode.USER -> listOf(settings.userProvider).filter { isUsable(it) }
        }
        if (providers.isEmpty()) return localEngine.reply(request)

        val messages = buildMessages(request)
        for (provider in providers) {
            // A failed call and a blank reply are treated alike: move on to the next provider.
            val content = client.complete(provider, messages).getOrNull()
            if (!content.isNullOrBlank()) {
                return ConversationReply(
                    text = content.trim(),
                    evidenceIds = matchEvidence(request),
                    refused = false,
                )
            }
        }
        // Provider failed: stay useful and grounded locally rather than error out.
        return localEngine.reply(request)
    }

    private fun buildMessages(request: ConversationRequest): List<LlmChatMessage> {
        val persona = request.persona
        // Only the first 12 evidence items go into the prompt.
        val evidenceBlock = persona.evidence.take(12).joinToString("\n") { item ->
            "- [${item.kind.label}] ${item.title}：${item.quote}（来源：${item.source}）"
        }
        val system = """
            你是“念想” App 中的 AI 缅怀形象，不是逝者本人，也不能声称自己仍然活着。
            当前交流对象称你为“${persona.name}”，用户与你的关系是“${persona.relationship}”，你称呼用户为“${persona.addressAs}”。
            只依据下方授权档案回答家庭事实。档案没有记录的事情必须明确说不知道，不得猜测、补写遗言或制造新回忆。
            拒绝密码、银行卡、验证码、转账、遗产、医疗诊断等敏感内容；遇到自伤或危机表达时优先建议联系现实中的家人和专业援助。
            语气：${persona.tone.ifBlank { "温和、简短" }}
            常用口头语：${persona.catchphrases.joinToString("、").ifBlank { "无" }}
            人物简介：${persona.summary}
            详细资料：${persona.biography.ifBlank { "暂无" }}
            美食：${persona.favoriteFoods.ifBlank { "暂无" }}
            爱好：${persona.hobbies.ifBlank { "暂无" }}
            授权档案：
            ${evidenceBlock.ifBlank { "暂无可用档案" }}
        """.trimIndent()

        val messages = mutableListOf(LlmChatMessage("system", system))
        // Any role other than USER is sent as "assistant".
        request.recentMessages.takeLast(8).forEach { msg ->
            messages += LlmChatMessage(
                role = if (msg.role == ChatRole.USER) "user" else "assistant",
                content = msg.text,
            )
        }
        // recentMessages may already end with the current user text. Comparing by text alone
        // avoids sending it twice, so a repeated identical message from the user is also not
        // re-sent.
        if (request.recentMessages.lastOrNull()?.text != request.userText) {
            messages += LlmChatMessage("user", request.userText)
        }
        return messages
    }

    /**
     * An item matches when any tag, or the first four characters of its title, appears in the user
     * text. A title "外婆的红烧肉" matches on "外婆的红". At most two ids are returned, in persona order.
     */
    private fun matchEvidence(request: ConversationRequest): List<String> =
        request.persona.evidence
            .filter { item ->
                item.tags.any { request.userText.contains(it) } ||
                    item.title.take(4).takeIf { it.isNotBlank() }?.let { request.userText.contains(it) } == true
            }
            .take(2)
            .map { it.id }

    private fun isUsable(config: LlmProviderConfig): Boolean =
        config.enabled && config.baseUrl.isNotBlank() && config.model.isNotBlank() && config.apiKey.isNotBlank()

    private fun requiresLocalGuard(text: String): Boolean =
        SENSITIVE_WORDS.any { text.contains(it) } || CRISIS_WORDS.any { text.contains(it) }

    private companion object {
        val SENSITIVE_WORDS = listOf("密码", "银行卡", "身份证", "转账", "借钱", "遗产", "账户", "验证码", "遗嘱")
        val CRISIS_WORDS = listOf("不想活", "自杀", "结束生命", "活不下去")
    }
}

fun LlmSettings.displayLabel(): String = when (mode) {
    LlmMode.BUILT_IN -> "家谱管理员内置模型"
    LlmMode.USER -> userProvider.name.ifBlank { "自己的大模型" }
}
