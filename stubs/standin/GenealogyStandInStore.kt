// Part of the stand-in for the genealogy server (see GenealogyStandInServer.kt): what it keeps.
// Everything lives in memory and is written to <data folder>/state.json after each change;
// uploaded and generated media are files under <data folder>/media/.
package com.selbeza.memory.standin

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

internal class GenealogyStandInError(val status: Int, message: String) : RuntimeException(message)

internal class GenealogyStandInStore(val dir: File) {
    // Records are kept in the JSON form the client reads, keyed by id.
    val users = LinkedHashMap<String, JSONObject>()
    val tokens = LinkedHashMap<String, String>()
    val genealogies = LinkedHashMap<String, JSONObject>()
    val members = LinkedHashMap<String, JSONObject>()
    val personas = LinkedHashMap<String, JSONObject>()
    val chats = LinkedHashMap<String, JSONObject>()
    val invites = LinkedHashMap<String, JSONObject>()
    /** "userId/memberId" → confirmed RelationshipResolution. */
    val relationships = LinkedHashMap<String, JSONObject>()
    /** userId → {"voice": {...}, "video": {...}}. */
    val settings = LinkedHashMap<String, JSONObject>()
    private var nextId = 1
    private val stateFile = File(dir, "state.json")

    fun newId(): String = (nextId++).toString()

    fun load(seedUsers: List<String>) {
        dir.mkdirs()
        val fresh = !stateFile.exists()
        if (!fresh) {
            val state = JSONObject(stateFile.readText())
            nextId = state.getInt("next_id")
            listOf(
                "users" to users, "tokens" to null, "genealogies" to genealogies, "members" to members,
                "personas" to personas, "chats" to chats, "invites" to invites, "relationships" to relationships,
                "settings" to settings,
            ).forEach { (key, map) ->
                val saved = state.optJSONObject(key) ?: JSONObject()
                saved.keys().forEach { id ->
                    if (map == null) tokens[id] = saved.getString(id) else map[id] = saved.getJSONObject(id)
                }
            }
        }
        val usersFile = File(dir, "users.json")
        if (usersFile.exists()) JSONArray(usersFile.readText()).let { array -> (0 until array.length()).forEach { addUser(array.getJSONObject(it)) } }
        seedUsers.forEach { spec ->
            val parts = spec.split(":")
            addUser(JSONObject().put("username", parts[0]).put("password", parts.getOrElse(1) { "" }).put("role", parts.getOrElse(2) { "user" }))
        }
        if (users.isEmpty()) addUser(JSONObject().put("username", "demo").put("password", "demo123").put("nickname", "演示用户").put("role", "admin"))
        if (fresh) seedDemo()
        save()
    }

    /** Adds the account, or updates password, nickname and role of an existing username. */
    private fun addUser(spec: JSONObject) {
        val username = spec.getString("username").trim()
        val user = users.values.firstOrNull { it.getString("username") == username }
            ?: JSONObject().put("id", newId()).put("username", username).also { users[it.getString("id")] = it }
        user.put("password", spec.optString("password"))
            .put("nickname", spec.optString("nickname").ifBlank { user.optString("nickname", username) })
            .put("role", spec.optString("role").ifBlank { user.optString("role", "user") })
    }

    fun save() {
        val state = JSONObject().put("next_id", nextId)
        state.put("users", JSONObject(users))
        state.put("tokens", JSONObject(tokens))
        listOf("genealogies" to genealogies, "members" to members, "personas" to personas, "chats" to chats,
            "invites" to invites, "relationships" to relationships, "settings" to settings)
            .forEach { (key, map) -> state.put(key, JSONObject(map)) }
        val partial = File(dir, "state.json.part")
        partial.writeText(state.toString(1))
        partial.renameTo(stateFile)
    }

    // ---- Media files

    fun saveMedia(bytes: ByteArray, extension: String): String {
        val path = "media/m${newId()}.$extension"
        File(dir, path).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return path
    }

    fun mediaFile(path: String): File? = path.takeIf { it.startsWith("media/") }?.let { File(dir, it) }?.takeIf { it.isFile }

    // ---- Access

    /** The user's role in the genealogy, or null without access. Demo genealogies are open to every account. */
    fun role(genealogy: JSONObject, user: JSONObject): String? {
        genealogy.getJSONObject("access").optString(user.getString("id")).takeIf { it.isNotBlank() }?.let { return it }
        if (!genealogy.optBoolean("is_demo")) return null
        return when (user.optString("role")) {
            "admin" -> "owner"
            "viewer" -> "viewer"
            else -> "editor"
        }
    }

    fun requireGenealogy(id: String, user: JSONObject, edit: Boolean = false): JSONObject {
        val genealogy = genealogies[id] ?: throw GenealogyStandInError(404, "家谱不存在或无权查看")
        val role = role(genealogy, user) ?: throw GenealogyStandInError(404, "家谱不存在或无权查看")
        if (edit && role == "viewer") throw GenealogyStandInError(403, "当前账号只有查看权限，不能修改家谱")
        return genealogy
    }

    fun requireMember(genealogy: JSONObject, memberId: String): JSONObject =
        members[memberId]?.takeIf { it.getString("genealogy_id") == genealogy.getString("id") }
            ?: throw GenealogyStandInError(404, "家谱成员不存在")

    fun requirePersona(genealogy: JSONObject, personaId: String): JSONObject =
        personas[personaId]?.takeIf { it.getString("genealogy_id") == genealogy.getString("id") }
            ?: throw GenealogyStandInError(404, "缅怀资料不存在")

    fun personaOf(memberId: String): JSONObject? = personas.values.firstOrNull { it.getString("member_id") == memberId }

    fun membersOf(genealogyId: String): List<JSONObject> =
        members.values.filter { it.getString("genealogy_id") == genealogyId }
            .sortedWith(compareBy({ it.optInt("generation", 1) }, { it.getString("id").toInt() }))

    fun touch(genealogy: JSONObject) {
        genealogy.put("updated_at", now())
    }

    // ---- Views sent to the client

    fun summaryJson(genealogy: JSONObject, role: String): JSONObject {
        val list = membersOf(genealogy.getString("id"))
        val generations = list.map { it.optInt("generation", 1) }.distinct().size
        return JSONObject()
            .put("id", genealogy.getString("id"))
            .put("name", genealogy.getString("name"))
            .put("description", genealogy.optString("description"))
            .put("visibility", genealogy.optString("visibility", "private"))
            .put("is_demo", genealogy.optBoolean("is_demo"))
            .put("root_member_id", genealogy.optString("root_member_id"))
            .put("member_count", list.size)
            .put("deceased_count", list.count { it.optString("death_date").isNotBlank() })
            .put("generations", generations)
            .put("role", role)
            .put("updated_at", genealogy.optString("updated_at"))
    }

    /** The stored record plus the read-only names and counts. */
    fun memberRecordJson(member: JSONObject): JSONObject {
        val id = member.getString("id")
        val name = { otherId: String -> members[otherId]?.getString("name").orEmpty() }
        val spouseIds = member.optJSONArray("spouse_ids") ?: JSONArray()
        val children = members.values.count { it.optString("father_id") == id || it.optString("mother_id") == id }
        return JSONObject(member.toString())
            .put("father_name", name(member.optString("father_id")))
            .put("mother_name", name(member.optString("mother_id")))
            .put("spouse_names", JSONArray((0 until spouseIds.length()).map { name(spouseIds.getString(it)) }.filter { it.isNotBlank() }))
            .put("children_count", maxOf(children, member.optJSONArray("child_ids")?.length() ?: 0))
            .put("has_photo", personaOf(id)?.optString("avatar_path").orEmpty().isNotBlank())
    }

    /** A member as the memorial screens read it (GenealogyMember), seen by the given user. */
    fun memorialMemberJson(member: JSONObject, user: JSONObject): JSONObject {
        val id = member.getString("id")
        val genealogy = genealogies.getValue(member.getString("genealogy_id"))
        val persona = personaOf(id)
        val chat = chats.values.lastOrNull { it.getString("user_id") == user.getString("id") && it.getString("member_id") == id }
        val lastMessage = chat?.getJSONArray("messages")?.let { if (it.length() > 0) it.getJSONObject(it.length() - 1).optString("content") else "" }.orEmpty()
        val relationship = relationships["${user.getString("id")}/$id"]
        val json = JSONObject()
            .put("id", id)
            .put("genealogy_id", genealogy.getString("id"))
            .put("genealogy_name", genealogy.getString("name"))
            .put("persona_id", persona?.getString("id").orEmpty())
            .put("chat_id", chat?.getString("id").orEmpty())
            .put("display_name", persona?.optString("persona_name").orEmpty().ifBlank { member.getString("name") })
            .put("relationship_to_viewer", relationship?.optString("target_label").orEmpty().ifBlank { persona?.optString("relationship_label").orEmpty() })
            .put("birth_date", member.optString("birth_date"))
            .put("death_date", member.optString("death_date"))
            .put("branch", "第${member.optInt("generation", 1)}世")
            .put("memorial_enabled", persona?.optBoolean("enabled") == true)
            .put("summary", persona?.optString("life_summary").orEmpty())
            .put("biography", member.optString("bio"))
            .put("personality", persona?.optString("personality").orEmpty())
            .put("speech_style", persona?.optString("speech_style").orEmpty())
            .put("distilled_profile", persona?.optString("distilled_profile").orEmpty())
            .put("voice_ready", persona?.optString("voice_id").orEmpty().isNotBlank())
            .put("avatar_ready", persona?.optString("avatar_path").orEmpty().isNotBlank())
            .put("digital_human_ready", persona?.optString("digital_human_status") == "ready")
            .put("has_voice_sample", persona?.optString("source_audio_path").orEmpty().isNotBlank())
            .put("media_version", persona?.optString("media_version").orEmpty())
            .put("last_message", lastMessage)
        persona?.optString("avatar_path")?.takeIf { it.isNotBlank() }?.let { json.put("portrait_reference", it) }
        return json
    }

    fun chatSessionJson(chat: JSONObject): JSONObject = JSONObject()
        .put("chat_id", chat.getString("id"))
        .put("persona_id", chat.optString("persona_id"))
        .put("member_id", chat.optString("member_id"))
        .put("viewer_member_id", chat.optString("viewer_member_id"))
        .put("relationship_label", chat.optString("relationship_label"))
        .put("viewer_label", chat.optString("viewer_label"))
        .put("relationship_text", chat.optString("relationship_text"))
        .put("viewer_member_name", chat.optString("viewer_member_name"))

    // ---- Creation

    fun newGenealogy(name: String, description: String, visibility: String, ownerId: String?, demo: Boolean = false): JSONObject {
        val access = JSONObject()
        if (ownerId != null) access.put(ownerId, "owner")
        val genealogy = JSONObject().put("id", newId()).put("name", name).put("description", description)
            .put("visibility", visibility).put("is_demo", demo).put("root_member_id", "").put("updated_at", now()).put("access", access)
        genealogies[genealogy.getString("id")] = genealogy
        return genealogy
    }

    fun newMember(genealogyId: String, fields: JSONObject): JSONObject {
        val member = JSONObject().put("id", newId()).put("genealogy_id", genealogyId)
        val defaults = JSONObject(MEMBER_DEFAULTS.toString())
        defaults.keys().forEach { key -> member.put(key, fields.opt(key) ?: defaults.get(key)) }
        members[member.getString("id")] = member
        return member
    }

    fun newPersona(genealogyId: String, member: JSONObject, fields: JSONObject): JSONObject {
        val persona = JSONObject().put("id", newId()).put("genealogy_id", genealogyId).put("member_id", member.getString("id"))
        val defaults = JSONObject(PERSONA_DEFAULTS.toString())
        defaults.keys().forEach { key -> persona.put(key, fields.opt(key) ?: defaults.get(key)) }
        if (persona.optString("persona_name").isBlank()) persona.put("persona_name", member.getString("name"))
        persona.put("media_version", newId())
        personas[persona.getString("id")] = persona
        return persona
    }

    // ---- Backup and restore

    fun backupZip(genealogy: JSONObject): ByteArray {
        val list = membersOf(genealogy.getString("id"))
        val personaList = list.mapNotNull { personaOf(it.getString("id")) }
        val backup = JSONObject()
            .put("format", "selbeza-genealogy-backup")
            .put("genealogy", JSONObject().put("id", genealogy.getString("id")).put("name", genealogy.getString("name"))
                .put("description", genealogy.optString("description")).put("visibility", genealogy.optString("visibility"))
                .put("root_member_id", genealogy.optString("root_member_id")))
            .put("members", JSONArray(list))
            .put("personas", JSONArray(personaList))
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("backup.json"))
            zip.write(backup.toString(1).toByteArray())
            personaList.flatMap { persona -> MEDIA_KEYS.map { persona.optString(it) } }.filter { it.isNotBlank() }.distinct().forEach { path ->
                mediaFile(path)?.let { file ->
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(file.readBytes())
                }
            }
        }
        return out.toByteArray()
    }

    /** Reads a backup into a new genealogy owned by the user, with fresh ids. */
    fun restore(zipBytes: ByteArray, ownerId: String): JSONObject {
        val entries = LinkedHashMap<String, ByteArray>()
        runCatching {
            ZipInputStream(zipBytes.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
            }
        }
        val backup = entries["backup.json"]?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
            ?.takeIf { it.optString("format") == "selbeza-genealogy-backup" }
            ?: throw GenealogyStandInError(400, "备份文件无效：不是念想家谱备份")
        val source = backup.getJSONObject("genealogy")
        val genealogy = newGenealogy(source.getString("name"), source.optString("description"), source.optString("visibility", "private"), ownerId)
        val oldMembers = backup.getJSONArray("members").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val ids = oldMembers.associate { it.getString("id") to newId() }
        val remap = { value: Any? ->
            when (value) {
                is String -> ids[value] ?: value
                is JSONArray -> JSONArray((0 until value.length()).map { ids[value.getString(it)] ?: value.getString(it) })
                else -> value
            }
        }
        oldMembers.forEach { old ->
            val member = JSONObject(old.toString()).put("id", ids.getValue(old.getString("id"))).put("genealogy_id", genealogy.getString("id"))
            listOf("father_id", "mother_id", "adopted_by", "spouse_ids", "brother_ids", "sister_ids", "child_ids").forEach { key ->
                if (member.has(key)) member.put(key, remap(member.get(key)))
            }
            members[member.getString("id")] = member
        }
        genealogy.put("root_member_id", ids[source.optString("root_member_id")].orEmpty())
        backup.getJSONArray("personas").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.forEach { old ->
            val persona = JSONObject(old.toString()).put("id", newId()).put("genealogy_id", genealogy.getString("id"))
                .put("member_id", ids[old.getString("member_id")].orEmpty())
            MEDIA_KEYS.forEach { key ->
                val bytes = entries[old.optString(key)]
                persona.put(key, if (bytes != null) saveMedia(bytes, old.optString(key).substringAfterLast('.', "bin")) else "")
            }
            personas[persona.getString("id")] = persona
        }
        return genealogy
    }

    // ---- The demo genealogy a fresh data folder starts with

    private fun seedDemo() {
        val genealogy = newGenealogy("林氏家谱（演示）", "示例家谱：三代人，两位已故长辈。", "private", null, demo = true)
        val gid = genealogy.getString("id")
        val grandpa = newMember(gid, JSONObject().put("name", "林远山").put("gender", "male").put("birth_date", "1928-03-02")
            .put("death_date", "2009-11-17").put("generation", 1).put("ancestral_hometown", "福建泉州").put("burial_place", "泉州清源山")
            .put("occupation", "木匠")
            .put("bio", "生于福建泉州，做了一辈子木匠。晚年在院子里种满了茉莉。常说做事要对得起手艺。"))
        val grandma = newMember(gid, JSONObject().put("name", "周素琴").put("gender", "female").put("birth_date", "1931-06-18")
            .put("death_date", "2015-02-09").put("generation", 1).put("occupation", "小学教师")
            .put("bio", "在镇上的小学教了三十年语文。做得一手好面线糊，逢年过节全家都回来吃。"))
        grandpa.put("spouse_ids", JSONArray(listOf(grandma.getString("id"))))
        grandma.put("spouse_ids", JSONArray(listOf(grandpa.getString("id"))))
        val parents = JSONObject().put("father_id", grandpa.getString("id")).put("mother_id", grandma.getString("id")).put("generation", 2)
        val son = newMember(gid, JSONObject(parents.toString()).put("name", "林建国").put("gender", "male").put("birth_date", "1955-09-01")
            .put("occupation", "工程师"))
        newMember(gid, JSONObject(parents.toString()).put("name", "林秀英").put("gender", "female").put("birth_date", "1958-12-12")
            .put("occupation", "医生"))
        newMember(gid, JSONObject().put("name", "林晓").put("gender", "male").put("birth_date", "1986-05-20").put("generation", 3)
            .put("father_id", son.getString("id")))
        genealogy.put("root_member_id", grandpa.getString("id"))
        newPersona(gid, grandpa, JSONObject().put("relationship_label", "祖父").put("personality", "沉稳、少言，心细，疼孩子。")
            .put("speech_style", "说话慢，爱说“慢慢来”“手艺人不糊弄”。")
            .put("life_summary", "林远山生于福建泉州，做了一辈子木匠。晚年在院子里种满了茉莉。他常说做事要对得起手艺。")
            .put("enabled", true).put("status", "ready"))
        newPersona(gid, grandma, JSONObject().put("relationship_label", "祖母")
            .put("life_summary", "周素琴在镇上的小学教了三十年语文，做得一手好面线糊。"))
    }

    companion object {
        fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        val MEMBER_DEFAULTS: JSONObject = JSONObject()
            .put("name", "").put("gender", "male").put("birth_date", "").put("death_date", "").put("generation", 1).put("bio", "")
            .put("father_id", "").put("mother_id", "").put("spouse_ids", JSONArray()).put("former_name", "").put("ethnicity", "")
            .put("ancestral_hometown", "").put("birth_place", "").put("burial_place", "").put("marital_status", "")
            .put("adopted_by", "").put("generation_char", "").put("courtesy_name", "").put("rank", "")
            .put("brother_ids", JSONArray()).put("sister_ids", JSONArray()).put("child_ids", JSONArray()).put("occupation", "")
            .put("education", "").put("current_address", "").put("contact", "").put("video", "").put("pedigree_link", "")
            .put("lifespan_events", JSONArray())

        val PERSONA_DEFAULTS: JSONObject = JSONObject()
            .put("persona_name", "").put("relationship_label", "").put("personality", "").put("speech_style", "")
            .put("life_summary", "").put("voice_id", "").put("avatar_path", "").put("enabled", false).put("status", "draft")
            .put("voice_source", "none").put("source_audio_path", "").put("source_audio_text", "").put("voice_status", "")
            .put("voice_error", "").put("distilled_profile", "").put("distillation_json", "").put("distillation_source_text", "")
            .put("distillation_status", "").put("distillation_error", "").put("digital_human_path", "")
            .put("digital_human_status", "").put("digital_human_error", "")

        /** Persona fields that name a media file. */
        val MEDIA_KEYS = listOf("avatar_path", "source_audio_path", "digital_human_path")
    }
}
