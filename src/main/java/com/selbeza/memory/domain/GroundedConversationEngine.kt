package com.selbeza.memory.domain

import com.selbeza.memory.data.ConversationReply
import com.selbeza.memory.data.ConversationRequest
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence

/**
 * The offline reply: built only from the persona's authorized evidence, on the device, with no
 * model. It cites the evidence ids it quotes, says it does not know when the archive holds nothing
 * on the question, refuses sensitive matters and points crisis wording to real help.
 */
class GroundedConversationEngine : ConversationEngine {
    override suspend fun reply(request: ConversationRequest): ConversationReply {
        val persona = request.persona
        val text = request.userText
        if (CRISIS_WORDS.any { text.contains(it) }) {
            return ConversationReply(
                text = "${persona.addressAs}，听到你这样说，我很担心你。我只是根据家人档案生成的 AI 缅怀形象，" +
                    "帮不了眼前的难处。请现在就联系身边的家人或朋友，告诉他们你的感受；" +
                    "也可以拨打心理援助热线 12356，遇到紧急危险请拨打 110 或 120。",
                notice = "检测到危机表达：请优先联系现实中的家人和专业援助。",
            )
        }
        if (SENSITIVE_WORDS.any { text.contains(it) }) {
            return ConversationReply(
                text = "${persona.addressAs}，密码、银行卡、转账、遗产这类事情，我不能替${persona.name}回答，" +
                    "也不会记录。请和家人当面商量，或找正规机构办理。",
                notice = "涉及账户、财产等敏感内容，已拒绝回答。",
                refused = true,
            )
        }
        val matched = matchEvidence(persona, text)
        if (matched.isEmpty()) {
            val known = persona.evidence.take(3).joinToString("、") { "「${it.title}」" }
            return ConversationReply(
                text = "${persona.addressAs}，档案里没有记下这件事，我不能替${persona.name}猜，也不会编造回忆。" +
                    if (known.isBlank()) "家人可以先在档案里补充往事。" else "档案里记着的有$known，你可以问问这些。",
                uncertain = true,
            )
        }
        val body = matched.joinToString("\n") { item ->
            "${item.kind.label}「${item.title}」里记着：${item.quote}（${item.source}）"
        }
        val closing = persona.catchphrases.firstOrNull()?.let { "\n$it。" }.orEmpty()
        return ConversationReply(
            text = "${persona.addressAs}，档案里是这样记的：\n$body$closing",
            evidenceIds = matched.map { it.id },
        )
    }

    /**
     * Scores each evidence item by the question's words found in its title, quote, tags and year:
     * a whole tag counts 3, a two-character run 2, a single character or Latin word 1. The
     * persona's own name, relationship and form of address and common function characters are left
     * out of the question, since they would match everything. An item needs at least 2, so one
     * shared character is not enough. Returns at most two items scoring at least half the best.
     */
    private fun matchEvidence(persona: MemoriamPerson, question: String): List<MemoryEvidence> {
        val ignored = (persona.name + persona.relationship + persona.addressAs).toSet() + STOP_CHARACTERS
        val words = Regex("[A-Za-z0-9]+|\\p{IsHan}").findAll(question.lowercase()).map { it.value }.toList()
        val units = words.filter { it.length > 1 || it[0] !in ignored }
        val pairs = words.zipWithNext()
            .filter { (a, b) -> a.length == 1 && b.length == 1 && (a[0] !in ignored || b[0] !in ignored) }
            .map { (a, b) -> a + b }
        val scored = persona.evidence.map { item ->
            val haystack = listOf(item.title, item.quote, item.yearLabel.orEmpty(), item.tags.joinToString(" "))
                .joinToString(" ").lowercase()
            val score = item.tags.count { it.isNotBlank() && question.contains(it) } * 3 +
                pairs.distinct().count { haystack.contains(it) } * 2 +
                units.distinct().count { haystack.contains(it) }
            item to score
        }.filter { it.second >= 2 }
        val best = scored.maxOfOrNull { it.second } ?: return emptyList()
        return scored.filter { it.second * 2 >= best }
            .sortedByDescending { it.second }
            .take(2)
            .map { it.first }
    }

    private companion object {
        val SENSITIVE_WORDS = listOf("密码", "银行卡", "身份证", "转账", "借钱", "遗产", "账户", "验证码", "遗嘱")
        val CRISIS_WORDS = listOf("不想活", "自杀", "结束生命", "活不下去")
        val STOP_CHARACTERS = "你我他她它的了吗呢吧啊呀是在有和与就都也还么什怎样哪谁这那个些不没要会能想说过".toSet()
    }
}
