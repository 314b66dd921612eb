// Stands in for the genealogy server that domain.GenealogyApiClient talks to, which cannot be had:
// a small HTTP server on 127.0.0.1 serving exactly the paths the client uses, keeping accounts,
// genealogies, members, personas, chats, invites and media in a data folder (GenealogyStandInStore),
// with plain stand-ins for the AI services (GenealogyStandInAi).
//
// Run: main class com.selbeza.memory.standin.GenealogyStandInServer, arguments
//   <port> <data folder> [--user name:password[:role]]... [--services llm,asr,speech,voice_clone,digital_human]
// Accounts: <data folder>/users.json ([{"username", "password", "nickname", "role"}]) and each --user
// argument add or update accounts; with none at all the account demo / demo123 (role admin) is made.
// A fresh data folder gets the demo genealogy, open to every account: owner for role admin, read-only
// for role viewer, editor otherwise. --services names the AI services reported as configured
// (default all). Tests use GenealogyStandInServer(folder).start() with port 0 (a free port) and stop().
package com.selbeza.memory.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors

class GenealogyStandInServer(
    dataDir: File,
    private val requestedPort: Int = 0,
    seedUsers: List<String> = emptyList(),
    private val services: Set<String> = ALL_SERVICES,
) {
    private val store = GenealogyStandInStore(dataDir).apply { load(seedUsers) }
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): GenealogyStandInServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Call(val exchange: HttpExchange, val params: List<String>, val body: ByteArray) {
        lateinit var user: JSONObject
        val userId: String get() = user.getString("id")
        fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
        fun query(name: String): String? = exchange.requestURI.rawQuery.orEmpty().split('&')
            .map { it.split('=', limit = 2) }.firstOrNull { it[0] == name }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        fun parts(): Map<String, GenealogyMultipart.Part> = GenealogyMultipart.parse(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty())
    }

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private class Route(val method: String, pattern: String, val open: Boolean = false, val handler: (Call) -> Reply) {
        val segments = pattern.trim('/').split('/')
        fun match(method: String, path: List<String>): List<String>? {
            if (method != this.method || path.size != segments.size) return null
            if (segments.indices.any { !segments[it].startsWith("{") && segments[it] != path[it] }) return null
            return segments.indices.filter { segments[it].startsWith("{") }.map { path[it] }
        }
    }

    private fun ok(json: JSONObject) = Reply(200, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun media(path: String, type: String, missing: String): Reply {
        val file = store.mediaFile(path) ?: throw GenealogyStandInError(404, missing)
        return Reply(200, type, file.readBytes())
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            val raw = exchange.requestURI.rawPath
            // A base URL may carry a path prefix (https://host/jiapu): only the part from /api/ counts.
            val path = raw.substring(raw.indexOf("/api/").coerceAtLeast(0)).trim('/').split('/')
                .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            var params: List<String>? = null
            val route = routes.firstOrNull { route -> route.match(exchange.requestMethod, path)?.also { params = it } != null }
                ?: throw GenealogyStandInError(404, "接口不存在")
            val call = Call(exchange, params!!, body)
            synchronized(store) {
                if (!route.open) call.user = authenticate(exchange)
                route.handler(call).also { if (exchange.requestMethod != "GET") store.save() }
            }
        } catch (failure: GenealogyStandInError) {
            Reply(failure.status, "application/json; charset=utf-8", JSONObject().put("message", failure.message).toString().toByteArray())
        } catch (failure: JSONException) {
            Reply(400, "application/json; charset=utf-8", JSONObject().put("message", "请求格式错误：${failure.message}").toString().toByteArray())
        } catch (failure: Exception) {
            Reply(500, "application/json; charset=utf-8", JSONObject().put("message", "家谱服务内部错误：${failure.message}").toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun authenticate(exchange: HttpExchange): JSONObject {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        return store.tokens[token]?.let { store.users[it] } ?: throw GenealogyStandInError(401, "登录已过期，请重新登录")
    }

    private val routes = listOf(
        Route("POST", "/api/auth/login", open = true) { login(it) },
        Route("GET", "/api/genealogies") { call ->
            ok(JSONObject().put("genealogies", JSONArray(store.genealogies.values.mapNotNull { g -> store.role(g, call.user)?.let { store.summaryJson(g, it) } })))
        },
        Route("POST", "/api/genealogies") { createGenealogy(it) },
        Route("POST", "/api/genealogies/restore") { call ->
            val file = call.parts()["file"] ?: throw GenealogyStandInError(400, "请选择备份文件")
            val genealogy = store.restore(file.bytes, call.userId)
            val count = store.membersOf(genealogy.getString("id")).size
            ok(JSONObject().put("genealogy_id", genealogy.getString("id")).put("name", genealogy.getString("name"))
                .put("member_count", count).put("message", "已恢复为新家谱「${genealogy.getString("name")}」，共 $count 位成员。"))
        },
        Route("GET", "/api/genealogies/{gid}/members") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            ok(JSONObject().put("root_id", genealogy.optString("root_member_id"))
                .put("members", JSONArray(store.membersOf(genealogy.getString("id")).map { store.memberRecordJson(it) })))
        },
        Route("PUT", "/api/genealogies/{gid}/members/{mid}") { updateMember(it) },
        Route("GET", "/api/genealogies/{gid}/members/{mid}/persona") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            val member = store.requireMember(genealogy, call.params[1])
            ok(store.personaOf(member.getString("id")) ?: throw GenealogyStandInError(404, "缅怀资料尚未建立"))
        },
        Route("POST", "/api/genealogies/{gid}/members/{mid}/relationship/resolve") { resolveRelationship(it) },
        Route("GET", "/api/genealogies/{gid}/members/{mid}/relationship") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            store.requireMember(genealogy, call.params[1])
            ok(store.relationships["${call.userId}/${call.params[1]}"] ?: JSONObject().put("resolved", false))
        },
        Route("POST", "/api/genealogies/{gid}/members/{mid}/relationship/confirm") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            val member = store.requireMember(genealogy, call.params[1])
            val resolution = call.json()
            if (!resolution.optBoolean("resolved")) throw GenealogyStandInError(400, "请先确认你与这位先人的关系")
            store.relationships["${call.userId}/${member.getString("id")}"] = resolution
            ok(store.chatSessionJson(prepareChat(call, genealogy, member.getString("id"))))
        },
        Route("POST", "/api/genealogies/{gid}/invites") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user, edit = true)
            val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            val invite = JSONObject().put("id", store.newId()).put("code", code).put("role", call.json().optString("role", "viewer"))
                .put("genealogy_id", genealogy.getString("id")).put("genealogy_name", genealogy.getString("name"))
                .put("expires_at", Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())
            store.invites[code] = invite
            ok(invite)
        },
        Route("POST", "/api/invites/accept") { call ->
            val invite = store.invites[call.json().optString("code").trim().uppercase()] ?: throw GenealogyStandInError(404, "邀请码不存在")
            if (Instant.parse(invite.getString("expires_at")).isBefore(Instant.now())) throw GenealogyStandInError(400, "邀请码已过期")
            val genealogy = store.genealogies[invite.getString("genealogy_id")] ?: throw GenealogyStandInError(404, "家谱已不存在")
            if (store.role(genealogy, call.user) == null) genealogy.getJSONObject("access").put(call.userId, invite.getString("role"))
            ok(store.summaryJson(genealogy, store.role(genealogy, call.user)!!))
        },
        Route("GET", "/api/genealogies/{gid}/backup") { call ->
            Reply(200, "application/zip", store.backupZip(store.requireGenealogy(call.params[0], call.user)))
        },
        Route("POST", "/api/genealogies/{gid}/personas") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user, edit = true)
            val body = call.json()
            val member = store.requireMember(genealogy, body.optString("member_id"))
            store.touch(genealogy)
            ok(store.personaOf(member.getString("id")) ?: store.newPersona(genealogy.getString("id"), member, body.apply { remove("member_id") }))
        },
        Route("GET", "/api/genealogies/{gid}/personas/{pid}") { call ->
            ok(store.requirePersona(store.requireGenealogy(call.params[0], call.user), call.params[1]))
        },
        Route("PUT", "/api/genealogies/{gid}/personas/{pid}") { call ->
            val (_, persona) = editPersona(call)
            val body = call.json()
            PERSONA_UPDATE_KEYS.filter { body.has(it) }.forEach { persona.put(it, body.get(it)) }
            ok(persona)
        },
        Route("POST", "/api/genealogies/{gid}/personas/{pid}/assets/{kind}") { uploadAsset(it) },
        Route("POST", "/api/genealogies/{gid}/personas/{pid}/distill") { call ->
            val (genealogy, persona) = editPersona(call)
            val member = store.requireMember(genealogy, persona.getString("member_id"))
            GenealogyStandInAi.distill(persona, member, call.json().optString("source_text"), "llm" in services)
            ok(persona)
        },
        Route("POST", "/api/genealogies/{gid}/personas/{pid}/voice/clone") { call ->
            val (_, persona) = editPersona(call)
            val sample = store.mediaFile(persona.optString("source_audio_path")) ?: throw GenealogyStandInError(400, "请先上传 10 秒以上的先人原声素材")
            if (!capabilities(call.user).getBoolean("voice_clone_configured")) throw GenealogyStandInError(400, "声音克隆服务尚未配置")
            GenealogyStandInAi.cloneVoice(persona, sample.readBytes())
            persona.put("media_version", store.newId())
            ok(persona)
        },
        Route("GET", "/api/genealogies/{gid}/personas/{pid}/voice/preview") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            val persona = store.requirePersona(genealogy, call.params[1])
            if (persona.optString("voice_id").isBlank()) throw GenealogyStandInError(404, "尚未克隆先人的声音")
            val member = store.members[persona.getString("member_id")]
            val text = "我是${persona.optString("persona_name")}。" + persona.optString("speech_style").take(30)
            Reply(200, "audio/wav", GenealogyStandInAi.speak(text, persona, member))
        },
        Route("POST", "/api/genealogies/{gid}/personas/{pid}/digital-human") { generateDigitalHuman(it) },
        Route("GET", "/api/genealogies/{gid}/personas/{pid}/digital-human/video") { call ->
            val persona = store.requirePersona(store.requireGenealogy(call.params[0], call.user), call.params[1])
            media(persona.optString("digital_human_path"), "video/mp4", "数字人视频尚未生成")
        },
        Route("GET", "/api/genealogies/{gid}/memorial/capabilities") { call ->
            store.requireGenealogy(call.params[0], call.user)
            ok(capabilities(call.user))
        },
        Route("POST", "/api/genealogies/{gid}/memorial/chats") { call ->
            val genealogy = store.requireGenealogy(call.params[0], call.user)
            ok(store.chatSessionJson(prepareChat(call, genealogy, call.json().optString("member_id"))))
        },
        Route("POST", "/api/genealogies/{gid}/memorial/messages") { sendMessage(it) },
        Route("POST", "/api/genealogies/{gid}/memorial/chats/{cid}/voice") { voiceTurn(it) },
        Route("GET", "/api/genealogies/{gid}/memorial/chats/{cid}/media/{msg}") { call ->
            val message = chatMessage(call)
            media(message.optString("audio_path"), "audio/wav", "音频不存在")
        },
        Route("POST", "/api/genealogies/{gid}/memorial/chats/{cid}/messages/{msg}/speech") { call ->
            val chat = ownChat(call)
            val message = chatMessage(call)
            if (!capabilities(call.user).getBoolean("speech_configured")) throw GenealogyStandInError(400, "语音合成尚未配置")
            message.put("audio_path", speech(chat, message.optString("content")))
            ok(JSONObject().put("audio_path", message.getString("audio_path")))
        },
        Route("GET", "/api/memorial/members") { call ->
            val list = store.members.values.filter { member ->
                store.role(store.genealogies.getValue(member.getString("genealogy_id")), call.user) != null &&
                    (member.optString("death_date").isNotBlank() || store.personaOf(member.getString("id")) != null)
            }
            ok(JSONObject().put("members", JSONArray(list.map { store.memorialMemberJson(it, call.user) })))
        },
        Route("GET", "/api/memorial/members/{mid}") { call ->
            val member = store.members[call.params[0]]
                ?.takeIf { store.role(store.genealogies.getValue(it.getString("genealogy_id")), call.user) != null }
                ?: throw GenealogyStandInError(404, "家谱成员不存在或无权查看")
            ok(store.memorialMemberJson(member, call.user))
        },
        Route("GET", "/api/memorial/model-status") { _ ->
            ok(JSONObject().put("configured", "llm" in services).put("model", if ("llm" in services) "standin-chat" else ""))
        },
        Route("GET", "/api/me/voice-model") { call -> ok(voiceSettings(call.user)) },
        Route("PUT", "/api/me/voice-model") { call ->
            val body = call.json()
            val saved = accountSettings(call.user).optJSONObject("voice") ?: JSONObject()
            listOf("mode", "vendor", "base_url", "model", "clone_model").forEach { saved.put(it, body.optString(it)) }
            body.optString("api_key").takeIf { it.isNotBlank() }?.let { saved.put("api_key", it) }
            accountSettings(call.user).put("voice", saved)
            ok(voiceSettings(call.user))
        },
        Route("POST", "/api/me/voice-model/test") { call ->
            val body = call.json()
            val message = if (body.optString("mode") == "builtin") {
                if ("speech" in services) "平台声音可用：standin-tts" else "平台声音尚未配置，请联系家谱管理员"
            } else {
                val key = body.optString("api_key").ifBlank { accountSettings(call.user).optJSONObject("voice")?.optString("api_key").orEmpty() }
                testMessage(body.optString("base_url"), body.optString("model"), key, vendorLabel(body.optString("vendor")))
            }
            ok(JSONObject().put("message", message))
        },
        Route("GET", "/api/me/video-model") { call -> ok(videoSettings(call.user)) },
        Route("PUT", "/api/me/video-model") { call ->
            val body = call.json()
            val saved = accountSettings(call.user).optJSONObject("video") ?: JSONObject()
            listOf("base_url", "model").forEach { saved.put(it, body.optString(it)) }
            body.optString("api_key").takeIf { it.isNotBlank() }?.let { saved.put("api_key", it) }
            accountSettings(call.user).put("video", saved)
            ok(videoSettings(call.user))
        },
        Route("POST", "/api/me/video-model/test") { call ->
            val body = call.json()
            val key = body.optString("api_key").ifBlank { accountSettings(call.user).optJSONObject("video")?.optString("api_key").orEmpty() }
            ok(JSONObject().put("message", testMessage(body.optString("base_url"), body.optString("model"), key, "MiniMax")))
        },
        Route("GET", "/api/app/update") { call ->
            val current = call.query("version_code")?.toIntOrNull() ?: 0
            val release = File(store.dir, "app-update.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
            val latest = release?.optInt("version_code", current) ?: current
            ok(JSONObject().put("available", latest > current).put("latest_version_name", release?.optString("version_name").orEmpty())
                .put("latest_version_code", latest).put("download_url", release?.optString("download_url").orEmpty())
                .put("sha256", release?.optString("sha256").orEmpty()).put("size", release?.optLong("size") ?: 0L)
                .put("release_notes", release?.optString("release_notes").orEmpty()).put("force_update", release?.optBoolean("force_update") == true))
        },
    )

    // ---- Handlers

    private fun login(call: Call): Reply {
        val body = call.json()
        val user = store.users.values.firstOrNull {
            it.getString("username") == body.optString("username").trim() && it.getString("password") == body.optString("password")
        } ?: throw GenealogyStandInError(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString().replace("-", "")
        store.tokens[token] = user.getString("id")
        return ok(JSONObject().put("token", token).put("user", JSONObject()
            .put("id", user.getString("id").toInt()).put("username", user.getString("username"))
            .put("nickname", user.optString("nickname")).put("role", user.optString("role", "user"))))
    }

    private fun createGenealogy(call: Call): Reply {
        val body = call.json()
        val name = body.optString("name").trim().ifBlank { throw GenealogyStandInError(400, "请填写家谱名称") }
        val genealogy = store.newGenealogy(name, body.optString("description"), body.optString("visibility", "private"), call.userId)
        return ok(store.summaryJson(genealogy, "owner"))
    }

    private fun updateMember(call: Call): Reply {
        val genealogy = store.requireGenealogy(call.params[0], call.user, edit = true)
        val member = store.requireMember(genealogy, call.params[1])
        val body = call.json()
        if (body.has("name") && body.optString("name").isBlank()) throw GenealogyStandInError(400, "姓名不能为空")
        GenealogyStandInStore.MEMBER_DEFAULTS.keys().forEach { key -> if (body.has(key)) member.put(key, body.get(key)) }
        store.touch(genealogy)
        return ok(store.memberRecordJson(member))
    }

    private fun editPersona(call: Call): Pair<JSONObject, JSONObject> {
        val genealogy = store.requireGenealogy(call.params[0], call.user, edit = true)
        store.touch(genealogy)
        return genealogy to store.requirePersona(genealogy, call.params[1])
    }

    private fun uploadAsset(call: Call): Reply {
        val (_, persona) = editPersona(call)
        val parts = call.parts()
        val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw GenealogyStandInError(400, "没有收到素材文件")
        val extension = file.fileName.substringAfterLast('.', "bin").lowercase()
        val key = when (call.params[2]) {
            "photo" -> "avatar_path"
            "voice" -> "source_audio_path"
            // A video stands in for the digital human until one is generated (the app's status "video_material_ready").
            "video" -> "digital_human_path"
            else -> throw GenealogyStandInError(400, "不支持的素材类型：${call.params[2]}")
        }
        persona.put(key, store.saveMedia(file.bytes, extension)).put("media_version", store.newId())
        if (key == "digital_human_path") persona.put("digital_human_status", "video_material_ready").put("digital_human_error", "")
        if (key == "source_audio_path") {
            persona.put("voice_source", "upload")
            parts["source_audio_text"]?.let { persona.put("source_audio_text", String(it.bytes, Charsets.UTF_8)) }
        }
        return ok(persona)
    }

    private fun generateDigitalHuman(call: Call): Reply {
        val (genealogy, persona) = editPersona(call)
        val portrait = store.mediaFile(persona.optString("avatar_path")) ?: throw GenealogyStandInError(400, "请先在“缅怀资料”上传人物照片")
        if (!capabilities(call.user).getBoolean("digital_human_configured")) throw GenealogyStandInError(400, "数字人模型尚未配置，请先在“声音与数字人模型”中填写")
        persona.put("digital_human_status", "generating").put("digital_human_error", "").put("digital_human_prompt", call.json().optString("prompt"))
        // Generation finishes in the background, as the hosted service does; the client refreshes.
        Thread {
            val out = File.createTempFile("digital-human", ".mp4")
            val error = GenealogyStandInAi.portraitVideo(portrait, out)
            synchronized(store) {
                if (error == null) {
                    persona.put("digital_human_path", store.saveMedia(out.readBytes(), "mp4")).put("digital_human_status", "ready")
                        .put("media_version", store.newId())
                } else {
                    persona.put("digital_human_status", "failed").put("digital_human_error", error)
                }
                store.touch(genealogy)
                store.save()
            }
            out.delete()
        }.start()
        return ok(persona)
    }

    private fun resolveRelationship(call: Call): Reply {
        val genealogy = store.requireGenealogy(call.params[0], call.user)
        val target = store.requireMember(genealogy, call.params[1])
        val body = call.json()
        val viewerId = body.optString("viewer_member_id")
        val text = body.optString("relationship_text").trim()
        return ok(when {
            viewerId.isNotBlank() -> GenealogyStandInKinship.byTree(store.members, store.requireMember(genealogy, viewerId), target)
            text.isNotBlank() -> GenealogyStandInKinship.byWords(target, text)
            else -> throw GenealogyStandInError(400, "请选择你在家谱中的姓名，或描述你们的关系")
        })
    }

    /** The user's chat with the member, made on first use; it carries the confirmed relationship. */
    private fun prepareChat(call: Call, genealogy: JSONObject, memberId: String): JSONObject {
        val member = store.requireMember(genealogy, memberId)
        val persona = store.personaOf(memberId)?.takeIf { it.optBoolean("enabled") }
            ?: throw GenealogyStandInError(400, "${member.getString("name")}尚未开启纪念资料，暂时无法对话")
        val chat = store.chats.values.lastOrNull { it.getString("user_id") == call.userId && it.getString("member_id") == memberId }
            ?: JSONObject().put("id", store.newId()).put("user_id", call.userId).put("genealogy_id", genealogy.getString("id"))
                .put("member_id", memberId).put("messages", JSONArray()).also { store.chats[it.getString("id")] = it }
        val relationship = store.relationships["${call.userId}/$memberId"]
        chat.put("persona_id", persona.getString("id"))
            .put("viewer_member_id", relationship?.optString("viewer_member_id").orEmpty())
            .put("viewer_member_name", relationship?.optString("viewer_name").orEmpty())
            .put("relationship_label", relationship?.optString("target_label").orEmpty().ifBlank { persona.optString("relationship_label") })
            .put("viewer_label", relationship?.optString("viewer_label").orEmpty())
            .put("relationship_text", relationship?.optString("relationship_text").orEmpty())
        return chat
    }

    private fun ownChat(call: Call): JSONObject =
        store.chats[call.params[1]]?.takeIf { it.getString("user_id") == call.userId && it.getString("genealogy_id") == call.params[0] }
            ?: throw GenealogyStandInError(404, "对话不存在或已过期，请重新开始对话")

    private fun chatMessage(call: Call): JSONObject {
        store.requireGenealogy(call.params[0], call.user)
        val messages = ownChat(call).getJSONArray("messages")
        return (0 until messages.length()).map { messages.getJSONObject(it) }.firstOrNull { it.getString("id") == call.params[2] }
            ?: throw GenealogyStandInError(404, "音频不存在：找不到这条消息")
    }

    private fun addMessage(chat: JSONObject, role: String, content: String, kind: String = "text", audioPath: String = "", durationMs: Int = 0): JSONObject {
        val message = JSONObject().put("id", store.newId()).put("role", role).put("content", content).put("kind", kind)
            .put("audio_path", audioPath).put("duration_ms", durationMs).put("created_at", GenealogyStandInStore.now())
        chat.getJSONArray("messages").put(message)
        return message
    }

    private fun speech(chat: JSONObject, text: String): String {
        val persona = store.personas[chat.optString("persona_id")]
        return store.saveMedia(GenealogyStandInAi.speak(text, persona, store.members[chat.getString("member_id")]), "wav")
    }

    private fun personaReply(chat: JSONObject, text: String, voice: Boolean): String {
        val persona = store.personas.getValue(chat.getString("persona_id"))
        val member = store.members.getValue(chat.getString("member_id"))
        val reply = GenealogyStandInAi.reply(persona, member, chat, text, voice)
        return if ("llm" in services) reply else "（本地基础回复）$reply"
    }

    /** A blank or unknown chat_id continues the user's chat with the member. */
    private fun sendMessage(call: Call): Reply {
        val genealogy = store.requireGenealogy(call.params[0], call.user)
        val body = call.json()
        val text = body.optString("message").trim().ifBlank { throw GenealogyStandInError(400, "消息不能为空") }
        val memberId = body.optString("member_id")
        val chat = store.chats[body.optString("chat_id")]
            ?.takeIf { it.getString("user_id") == call.userId && it.getString("member_id") == memberId && store.personaOf(memberId)?.optBoolean("enabled") == true }
            ?: prepareChat(call, genealogy, memberId)
        addMessage(chat, "user", text)
        val reply = addMessage(chat, "assistant", personaReply(chat, text, voice = false))
        return ok(JSONObject().put("chat_id", chat.getString("id")).put("source", if ("llm" in services) "llm" else "fallback")
            .put("reply", JSONObject().put("id", reply.getString("id")).put("content", reply.getString("content"))))
    }

    private fun voiceTurn(call: Call): Reply {
        store.requireGenealogy(call.params[0], call.user)
        val chat = ownChat(call)
        val parts = call.parts()
        val audio = parts["audio"]?.bytes ?: throw GenealogyStandInError(400, "没有收到录音")
        val seconds = parts["duration_seconds"]?.let { String(it.bytes).trim().toIntOrNull() } ?: 0
        val capabilities = capabilities(call.user)
        val (transcript, asrError) = if (capabilities.getBoolean("asr_configured")) GenealogyStandInAi.transcribe(audio, seconds) else "" to "语音转写尚未配置"
        addMessage(chat, "user", transcript, "voice", store.saveMedia(audio, "m4a"), seconds * 1000)
        val response = JSONObject().put("chat_id", chat.getString("id")).put("transcript", transcript).put("asr_error", asrError)
        if (transcript.isBlank()) return ok(response.put("source", "").put("speech_error", ""))
        val text = personaReply(chat, transcript, voice = true)
        val speechConfigured = capabilities.getBoolean("speech_configured")
        val reply = addMessage(chat, "assistant", text, "voice", if (speechConfigured) speech(chat, text) else "")
        return ok(response.put("source", if ("llm" in services) "llm" else "fallback")
            .put("speech_error", if (speechConfigured) "" else "语音合成尚未配置，已显示文字。")
            .put("reply", JSONObject().put("id", reply.getString("id")).put("content", text).put("audio_path", reply.getString("audio_path"))))
    }

    // ---- Account model settings and what they make available

    private fun accountSettings(user: JSONObject): JSONObject =
        store.settings.getOrPut(user.getString("id")) { JSONObject() }

    private fun voiceSettings(user: JSONObject): JSONObject {
        val saved = accountSettings(user).optJSONObject("voice") ?: JSONObject()
        val mode = saved.optString("mode").ifBlank { "builtin" }
        val vendor = saved.optString("vendor").ifBlank { "bailian" }
        val custom = listOf("base_url", "model", "clone_model", "api_key").all { saved.optString(it).isNotBlank() }
        val platform = "speech" in services
        return JSONObject().put("mode", mode).put("configured", if (mode == "custom") custom else platform)
            .put("provider", vendor).put("vendor", vendor).put("base_url", saved.optString("base_url"))
            .put("model", saved.optString("model")).put("clone_model", saved.optString("clone_model"))
            .put("custom_configured", custom).put("platform_configured", platform).put("platform_model", if (platform) "standin-tts" else "")
            .put("builtin_name", if (platform) "平台声音 standin-tts" else "").put("vendor_label", vendorLabel(vendor))
            .put("has_api_key", saved.optString("api_key").isNotBlank())
    }

    private fun videoSettings(user: JSONObject): JSONObject {
        val saved = accountSettings(user).optJSONObject("video") ?: JSONObject()
        val model = saved.optString("model").ifBlank { "MiniMax-H3" }
        val configured = listOf("base_url", "model", "api_key").all { saved.optString(it).isNotBlank() }
        return JSONObject().put("configured", configured).put("base_url", saved.optString("base_url").ifBlank { "https://api.minimaxi.com/v1" })
            .put("model", model).put("has_api_key", saved.optString("api_key").isNotBlank())
            .put("status_text", if (configured) "已配置你自己的 $model 数字人模型。" else "尚未配置。未配置时“生成数字人”会被明确阻止。")
    }

    private fun capabilities(user: JSONObject): JSONObject {
        val voice = voiceSettings(user)
        val customVoice = voice.getString("mode") == "custom" && voice.getBoolean("custom_configured")
        val video = videoSettings(user)
        return JSONObject()
            .put("speech_configured", "speech" in services || customVoice)
            .put("asr_configured", "asr" in services)
            .put("voice_clone_configured", "voice_clone" in services || customVoice)
            .put("digital_human_configured", "digital_human" in services || video.getBoolean("configured"))
            .put("speech_model", if (customVoice) voice.getString("model") else if ("speech" in services) "standin-tts" else "")
            .put("asr_model", if ("asr" in services) "standin-asr" else "")
            .put("digital_human_model", if (video.getBoolean("configured")) video.getString("model") else if ("digital_human" in services) "standin-portrait-video" else "")
    }

    /** Hosted models cannot be reached from here: the test checks what was filled in. */
    private fun testMessage(baseUrl: String, model: String, apiKey: String, label: String): String = when {
        baseUrl.isBlank() || model.isBlank() -> "请填写 Base URL 和 Model"
        apiKey.isBlank() -> "缺少 API Key，无法连接$label"
        else -> "连接成功：$label $model 可用"
    }

    private fun vendorLabel(vendor: String): String = when (vendor) {
        "bailian" -> "阿里百炼"
        "minimax" -> "MiniMax"
        else -> vendor
    }

    companion object {
        val ALL_SERVICES = setOf("llm", "asr", "speech", "voice_clone", "digital_human")

        private val PERSONA_UPDATE_KEYS = listOf(
            "persona_name", "relationship_label", "personality", "speech_style", "life_summary", "voice_id", "avatar_path",
            "voice_source", "source_audio_text", "distilled_profile", "distillation_json", "distillation_source_text",
            "distillation_status", "distillation_error", "digital_human_path", "digital_human_status", "digital_human_error",
            "status", "enabled",
        )

        /** Starts the stand-in: <port> <data folder> [--user name:password[:role]]... [--services a,b,...]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val users = args.indices.filter { args[it] == "--user" }.mapNotNull { args.getOrNull(it + 1) }
            val services = args.indexOf("--services").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
                ?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }?.toSet() ?: ALL_SERVICES
            val server = GenealogyStandInServer(File(args.getOrElse(1) { "genealogy-data" }), args.getOrNull(0)?.toIntOrNull() ?: 8787, users, services).start()
            println("Genealogy stand-in listening on ${server.baseUrl}")
        }
    }
}

/** Reads multipart/form-data bodies as the client writes them. */
internal object GenealogyMultipart {
    class Part(val fileName: String, val bytes: ByteArray)

    fun parse(body: ByteArray, contentType: String): Map<String, Part> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').ifBlank { throw GenealogyStandInError(400, "请求不是 multipart/form-data") }
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = LinkedHashMap<String, Part>()
        // Prefixing CRLF lets the first delimiter match like the others.
        val data = "\r\n".toByteArray() + body
        var start = indexOf(data, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size + 2
            if (headerStart > data.size || data[start + delimiter.size] == '-'.code.toByte()) break
            val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), headerStart).takeIf { it >= 0 } ?: break
            val next = indexOf(data, delimiter, headerEnd + 4).takeIf { it >= 0 } ?: break
            val headers = String(data, headerStart, headerEnd - headerStart, Charsets.UTF_8)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            parts[name] = Part(fileName, data.copyOfRange(headerEnd + 4, next))
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
