// Part of the stand-in for the genealogy server (see GenealogyStandInServer.kt): relationship
// resolution. A viewer picked in the genealogy is related to the target through the father/mother
// links, spouses and shared parents; a description in words is matched against common kinship terms.
package com.selbeza.memory.standin

import org.json.JSONObject

/**
 * Works out what a viewer and a target member call each other, and returns a resolution JSON with
 * both labels, a generation gap and a Chinese summary. byTree tries these cases in order: a parent
 * chain from the viewer up to the target, a chain from the target up to the viewer, a spouse link,
 * and a shared parent. Each chain search goes breadth-first through father_id and mother_id for at
 * most six generations. If no case applies, byTree gives a generic label and the difference of the
 * generation fields. The father's or mother's side follows the gender of the first parent on the
 * chain. byWords takes the first TERMS entry with a word found in the text.
 */
internal object GenealogyStandInKinship {

    fun byTree(members: Map<String, JSONObject>, viewer: JSONObject, target: JSONObject): JSONObject {
        if (viewer.getString("id") == target.getString("id")) throw GenealogyStandInError(400, "请选择你自己，而不是这位先人")
        val female = { member: JSONObject -> member.optString("gender") in setOf("female", "f", "女") }
        val spouses = { member: JSONObject -> member.optJSONArray("spouse_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty() }
        val parents = { member: JSONObject -> listOf(member.optString("father_id"), member.optString("mother_id")).filter { it.isNotBlank() } }
        var targetLabel: String
        var viewerLabel: String
        var gap = 0
        val up = ancestorPath(members, viewer, target.getString("id"))
        val down = ancestorPath(members, target, viewer.getString("id"))
        when {
            up != null -> {
                gap = up.size
                val paternal = !female(up.first())
                targetLabel = elderLabel(gap, paternal, female(target))
                viewerLabel = youngerLabel(gap, paternal, female(viewer))
            }
            down != null -> {
                gap = -down.size
                val paternal = !female(down.first())
                targetLabel = youngerLabel(down.size, paternal, female(target))
                viewerLabel = elderLabel(down.size, paternal, female(viewer))
            }
            target.getString("id") in spouses(viewer) || viewer.getString("id") in spouses(target) -> {
                targetLabel = if (female(target)) "妻子" else "丈夫"
                viewerLabel = if (female(viewer)) "妻子" else "丈夫"
            }
            parents(viewer).any { it in parents(target) } -> {
                val targetOlder = target.optString("birth_date").ifBlank { "9999" } < viewer.optString("birth_date").ifBlank { "9999" }
                targetLabel = if (female(target)) (if (targetOlder) "姐姐" else "妹妹") else (if (targetOlder) "哥哥" else "弟弟")
                viewerLabel = if (female(viewer)) (if (targetOlder) "妹妹" else "姐姐") else (if (targetOlder) "弟弟" else "哥哥")
            }
            else -> {
                gap = viewer.optInt("generation", 1) - target.optInt("generation", 1)
                targetLabel = "族亲"
                viewerLabel = "族亲"
            }
        }
        val summary = "${target.getString("name")}是你的$targetLabel" + if (gap > 0) "，长你 $gap 代。" else if (gap < 0) "，晚你 ${-gap} 代。" else "。"
        return resolution("pick", "genealogy", viewer, target, targetLabel, viewerLabel, gap, summary, summary)
    }

    fun byWords(target: JSONObject, text: String): JSONObject {
        val term = TERMS.firstOrNull { (words, _, _) -> words.any { it in text } }
            ?: return JSONObject().put("resolved", false).put("mode", "text").put("source", "description")
                .put("target_member_id", target.getString("id")).put("target_name", target.getString("name"))
                .put("relationship_text", text)
                .put("summary", "没能从描述中看出你们的关系，请换一种说法，例如“他是我爷爷”。")
        val (words, gap, viewerLabel) = term
        val label = words.first { it in text }
        val summary = "${target.getString("name")}是你的$label。"
        return resolution("text", "description", null, target, label, viewerLabel, gap, summary, text)
    }

    private fun resolution(
        mode: String, source: String, viewer: JSONObject?, target: JSONObject,
        targetLabel: String, viewerLabel: String, gap: Int, summary: String, text: String,
    ): JSONObject = JSONObject()
        .put("resolved", true).put("mode", mode).put("source", source)
        .put("viewer_member_id", viewer?.getString("id").orEmpty()).put("viewer_name", viewer?.getString("name").orEmpty())
        .put("target_member_id", target.getString("id")).put("target_name", target.getString("name"))
        .put("target_label", targetLabel).put("viewer_label", viewerLabel)
        .put("summary", summary).put("relationship_text", text).put("generation_gap", gap)

    /** Members from [from]'s parent up to the member with [ancestorId], or null when not an ancestor. */
    private fun ancestorPath(members: Map<String, JSONObject>, from: JSONObject, ancestorId: String): List<JSONObject>? {
        var frontier = listOf(emptyList<JSONObject>() to from)
        repeat(6) {
            frontier = frontier.flatMap { (path, member) ->
                listOf(member.optString("father_id"), member.optString("mother_id")).mapNotNull { members[it] }.map { path + it to it }
            }
            frontier.firstOrNull { it.second.getString("id") == ancestorId }?.let { return it.first }
        }
        return null
    }

    /** What the younger calls the elder [gap] generations up, along the father's or the mother's side. */
    private fun elderLabel(gap: Int, paternal: Boolean, female: Boolean): String = when (gap) {
        1 -> if (female) "妈妈" else "爸爸"
        2 -> if (paternal) (if (female) "奶奶" else "爷爷") else (if (female) "外婆" else "外公")
        3 -> if (paternal) (if (female) "太奶奶" else "太爷爷") else (if (female) "太姥姥" else "太姥爷")
        else -> if (female) "高祖母" else "高祖父"
    }

    /** What the elder calls the younger [gap] generations down. */
    private fun youngerLabel(gap: Int, paternal: Boolean, female: Boolean): String = when (gap) {
        1 -> if (female) "女儿" else "儿子"
        2 -> if (paternal) (if (female) "孙女" else "孙子") else (if (female) "外孙女" else "外孙")
        3 -> (if (paternal) "曾孙" else "外曾孙") + if (female) "女" else ""
        else -> "后人"
    }

    /** Kinship words (longest first), the generation gap, and what the elder calls the viewer. */
    private val TERMS = listOf(
        Triple(listOf("太姥爷", "外曾祖父", "太姥姥", "外曾祖母"), 3, "外曾孙"),
        Triple(listOf("太爷爷", "曾祖父", "太奶奶", "曾祖母"), 3, "曾孙"),
        Triple(listOf("外公", "姥爷", "外祖父", "外婆", "姥姥", "外祖母"), 2, "外孙"),
        Triple(listOf("爷爷", "祖父", "奶奶", "祖母"), 2, "孙儿"),
        Triple(listOf("爸爸", "父亲", "妈妈", "母亲"), 1, "孩子"),
        Triple(listOf("伯父", "伯伯", "叔叔", "姑姑", "舅舅", "姨妈", "姨"), 1, "侄儿"),
        Triple(listOf("哥哥", "姐姐", "弟弟", "妹妹"), 0, "手足"),
        Triple(listOf("丈夫", "老公", "妻子", "老婆", "老伴"), 0, "老伴"),
        Triple(listOf("儿子", "女儿"), -1, "爸妈"),
        Triple(listOf("孙子", "孙女"), -2, "爷爷奶奶"),
    )
}
