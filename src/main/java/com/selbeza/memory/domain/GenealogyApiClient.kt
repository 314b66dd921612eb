/*
 * Wraps the genealogy server's endpoints in one client. Each public call builds a path under /api,
 * passes it to get, post, put, upload or requestBytes, and turns the JSON answer into the app's
 * data classes through the private converters at the end. All traffic goes through send, which
 * opens one HttpURLConnection per call, sets Accept, the optional bearer token and body, and
 * returns the raw answer bytes or throws. The client holds no state: the base URL and token come
 * from the GenealogySession passed to every call. send joins baseUrl and path by plain
 * concatenation, which is why normalizeBaseUrl strips trailing slashes.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.MemoriamPerson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Client of the genealogy server. Every call but login sends the session's token as
 * "Authorization: Bearer"; a non-2xx answer throws [GenealogyApiException] carrying the server's
 * message and status, and an unreachable server throws an IOException. The suspend members run on
 * Dispatchers.IO; request and requestBytes block.
 */
class GenealogyApiClient {

    /**
     * Blocking JSON call behind the get, post and put helpers. The body is serialized with
     * toString and encoded as UTF-8, and the answer is parsed as one JSON object.
     */
    internal fun request(
        baseUrl: String,
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null
    ): JSONObject {
        // A null body makes send skip the output stream, so a GET sends no Content-Type even
        // though one is passed here.
        val answer = send(baseUrl, method, path, token, "application/json", body?.toString()?.toByteArray(), "application/json; charset=utf-8")
        // An empty or whitespace-only 2xx answer becomes {}, so opt* readers get defaults instead
        // of a parse error. Fields read with getString still throw JSONException.
        return JSONObject(String(answer, Charsets.UTF_8).ifBlank { "{}" })
    }

    /**
     * Returns the answer bytes unparsed, for audio, video and zip downloads. No body is sent, and
     * accept lists the media types the caller expects.
     */
    internal fun requestBytes(baseUrl: String, method: String, path: String, token: String?, accept: String): ByteArray =
        send(baseUrl, method, path, token, accept, null, null)

    // ---- Memorial members and chat

    suspend fun listMembers(session: GenealogySession): List<GenealogyMember> = io {
        get(session, "/api/memorial/members").getJSONArray("members").objects().map { it.toMember() }
    }

    /**
     * The id is escaped as a single path segment, so a slash inside it is sent as %2F and stays
     * within this segment.
     */
    suspend fun getMember(session: GenealogySession, memberId: String): GenealogyMember = io {
        get(session, "/api/memorial/members/${encodePath(memberId)}").toMember()
    }

    /** Returns the account's chat with the member, created on first use. */
    suspend fun prepareChat(session: GenealogySession, genealogyId: String, memberId: String): ServerChatSession = io {
        // The member is named in the JSON body, not the path. The answer must contain chat_id, or
        // toChatSession throws JSONException.
        post(session, "${genealogy(genealogyId)}/memorial/chats", JSONObject().put("member_id", memberId)).toChatSession()
    }

    /**
     * Posts one recorded turn as multipart form data, with the audio under the field "audio" and
     * the duration as a text field. The raw JSON answer is returned for the caller to read.
     */
    internal suspend fun uploadVoiceTurn(
        session: GenealogySession,
        genealogyId: String,
        chatId: String,
        audioBytes: ByteArray,
        fileName: String,
        mimeType: String,
        durationSeconds: Int
    ): JSONObject = io {
        upload(
            session, "${genealogy(genealogyId)}/memorial/chats/${encodePath(chatId)}/voice",
            mapOf("duration_seconds" to durationSeconds.toString()), "audio", fileName, mimeType, audioBytes
        )
    }

    /** A blank or unknown chatId lets the server continue the account's chat with the member. */
    suspend fun sendChat(
        session: GenealogySession,
        genealogyId: String,
        memberId: String,
        message: String,
        chatId: String
    ): ServerChatResult = io {
        // All three keys are always put, so an empty chatId is sent as an empty string rather than
        // being left out.
        val body = JSONObject().put("member_id", memberId).put("message", message).put("chat_id", chatId)
        val response = post(session, "${genealogy(genealogyId)}/memorial/messages", body)
        // Every field is read optionally, so an answer without chat_id, reply or content yields
        // empty strings rather than an exception.
        ServerChatResult(
            chatId = response.optString("chat_id"),
            replyText = response.optJSONObject("reply")?.optString("content").orEmpty(),
            source = response.optString("source")
        )
    }

    /**
     * Runs sendVoiceChatTurn on Dispatchers.IO. That function takes conversationId before session,
     * unlike the other members here.
     */
    suspend fun sendVoiceChat(
        session: GenealogySession,
        genealogyId: String,
        memberId: String,
        conversationId: String,
        audioBytes: ByteArray,
        audioFileName: String,
        audioMimeType: String,
        durationSeconds: Int
    ): VoiceChatTurn = io {
        sendVoiceChatTurn(conversationId, session, genealogyId, memberId, audioBytes, audioFileName, audioMimeType, durationSeconds)
    }

    /**
     * Adapts a MemoriamPerson to sendVoiceChat. A null genealogyId, memberId or chatId becomes an
     * empty string, and the audio is always labelled as audio/mp4 in a file named chat-<current
     * millis>.m4a.
     */
    suspend fun sendVoiceMessage(
        session: GenealogySession,
        person: MemoriamPerson,
        audio: ByteArray,
        durationSeconds: Int,
        chatId: String?
    ): VoiceChatTurn = sendVoiceChat(
        session, person.genealogyId.orEmpty(), person.memberId.orEmpty(), chatId.orEmpty(), audio,
        "chat-${System.currentTimeMillis()}.m4a", "audio/mp4", durationSeconds
    )

    /**
     * Fetches a stored message's audio as bytes, accepting MPEG audio or any other audio type.
     */
    suspend fun downloadChatMessageAudio(session: GenealogySession, genealogyId: String, chatId: String, messageId: String): ByteArray = io {
        requestBytes(
            session.baseUrl, "GET",
            "${genealogy(genealogyId)}/memorial/chats/${encodePath(chatId)}/media/${encodePath(messageId)}",
            session.token, "audio/mpeg,audio/*"
        )
    }

    suspend fun synthesizeChatMessageSpeech(session: GenealogySession, genealogyId: String, chatId: String, messageId: String): JSONObject = io {
        // No body argument is passed, so post's default sends an empty JSON object. The answer is
        // returned as raw JSON.
        post(session, "${genealogy(genealogyId)}/memorial/chats/${encodePath(chatId)}/messages/${encodePath(messageId)}/speech")
    }

    suspend fun getMemorialCapabilities(session: GenealogySession, genealogyId: String): MemorialCapabilities = io {
        val json = get(session, "${genealogy(genealogyId)}/memorial/capabilities")
        // Missing flags read as false and missing model names as empty strings, so an empty answer
        // reports every feature as not configured.
        MemorialCapabilities(
            speechConfigured = json.optBoolean("speech_configured"),
            asrConfigured = json.optBoolean("asr_configured"),
            voiceCloneConfigured = json.optBoolean("voice_clone_configured"),
            digitalHumanConfigured = json.optBoolean("digital_human_configured"),
            speechModel = json.optString("speech_model"),
            asrModel = json.optString("asr_model"),
            digitalHumanModel = json.optString("digital_human_model"),
        )
    }

    suspend fun modelStatus(session: GenealogySession): ServerModelStatus = io {
        val json = get(session, "/api/memorial/model-status")
        // This is account-wide, so there is no genealogy id in the path. A missing configured flag
        // reads as false.
        ServerModelStatus(configured = json.optBoolean("configured"), model = json.optString("model"))
    }

    // ---- Genealogies and their members

    suspend fun listGenealogies(session: GenealogySession): List<GenealogySummary> = io {
        get(session, "/api/genealogies").getJSONArray("genealogies").objects().map { it.toSummary() }
    }

    /** Returns the new genealogy's id. */
    suspend fun createGenealogy(session: GenealogySession, name: String, description: String = "", visibility: String = "private"): String = io {
        // Name and description are trimmed before sending, while visibility is sent exactly as
        // given.
        val body = JSONObject().put("name", name.trim()).put("description", description.trim()).put("visibility", visibility)
        // getString makes a missing id throw JSONException instead of returning an empty id.
        post(session, "/api/genealogies", body).getString("id")
    }

    suspend fun genealogyMembers(session: GenealogySession, genealogyId: String): GenealogyMemberList = io {
        val json = get(session, "${genealogy(genealogyId)}/members")
        // A missing root_id reads as empty, but members must be an array of objects, or
        // getJSONArray or getJSONObject throws.
        GenealogyMemberList(json.optString("root_id"), json.getJSONArray("members").objects().map { it.toMemberRecord() })
    }

    suspend fun updateMember(session: GenealogySession, genealogyId: String, member: GenealogyMemberRecord): GenealogyMemberRecord = io {
        // member.id picks the path and toUpdatePayload supplies the body. The record parsed from
        // the server's answer is returned in place of the argument.
        put(session, "${genealogy(genealogyId)}/members/${encodePath(member.id)}", member.toUpdatePayload()).toMemberRecord()
    }

    /** Viewers get role "viewer" (read-only) unless the caller asks for another. */
    suspend fun createInvite(session: GenealogySession, genealogyId: String, role: String = "viewer"): GenealogyInvite = io {
        val json = post(session, "${genealogy(genealogyId)}/invites", JSONObject().put("role", role))
        // id and code are required. A missing role falls back to viewer, and the other fields fall
        // back to empty strings.
        GenealogyInvite(
            id = json.getString("id"),
            code = json.getString("code"),
            role = json.optString("role", "viewer"),
            genealogyName = json.optString("genealogy_name"),
            expiresAt = json.optString("expires_at"),
        )
    }

    /** Zip bytes of the genealogy, its members, personas and their media. */
    suspend fun exportBackup(session: GenealogySession, genealogyId: String): ByteArray = io {
        // The whole zip is read into memory by readBytes before it is returned.
        requestBytes(session.baseUrl, "GET", "${genealogy(genealogyId)}/backup", session.token, "application/zip")
    }

    /** Restores a backup as a new genealogy; the existing ones are left alone. */
    suspend fun restoreBackup(session: GenealogySession, zipBytes: ByteArray, fileName: String = "backup.zip"): GenealogyRestoreResult = io {
        // The zip goes out as the multipart field "file", with no extra text fields.
        val json = upload(session, "/api/genealogies/restore", emptyMap(), "file", fileName, "application/zip", zipBytes)
        // Only genealogy_id is required. A missing member_count reads as 0.
        GenealogyRestoreResult(
            genealogyId = json.getString("genealogy_id"),
            name = json.optString("name"),
            memberCount = json.optInt("member_count"),
            message = json.optString("message"),
        )
    }

    // ---- Relationship between the account's own member and a genealogy member

    /** Either viewerMemberId (picked in the genealogy) or relationshipText (own words) is given. */
    suspend fun resolveRelationship(
        session: GenealogySession,
        genealogyId: String,
        memberId: String,
        viewerMemberId: String?,
        relationshipText: String?
    ): RelationshipResolution = io {
        // A null argument is sent as an empty string, so both keys are always present in the body.
        val body = JSONObject().put("viewer_member_id", viewerMemberId.orEmpty()).put("relationship_text", relationshipText.orEmpty())
        post(session, "${relationship(genealogyId, memberId)}/resolve", body).toResolution()
    }

    /** The relationship confirmed earlier for this member, or null when none was. */
    suspend fun savedRelationship(session: GenealogySession, genealogyId: String, memberId: String): RelationshipResolution? = io {
        get(session, relationship(genealogyId, memberId)).toResolution().takeIf { it.resolved }
    }

    /** Saves the relationship and returns the memorial chat that carries it. */
    suspend fun confirmRelationship(
        session: GenealogySession,
        genealogyId: String,
        memberId: String,
        resolution: RelationshipResolution
    ): ServerChatSession = io {
        // Sends all twelve fields of the resolution under the same keys toResolution reads, so a
        // resolution taken from the server round-trips unchanged.
        val body = JSONObject()
            .put("resolved", resolution.resolved)
            .put("mode", resolution.mode)
            .put("source", resolution.source)
            .put("viewer_member_id", resolution.viewerMemberId)
            .put("viewer_name", resolution.viewerName)
            .put("target_member_id", resolution.targetMemberId)
            .put("target_name", resolution.targetName)
            .put("target_label", resolution.targetLabel)
            .put("viewer_label", resolution.viewerLabel)
            .put("summary", resolution.summary)
            .put("relationship_text", resolution.relationshipText)
            .put("generation_gap", resolution.generationGap)
        // The answer is parsed as a chat session, so confirming also gives the caller the chat to
        // open.
        post(session, "${relationship(genealogyId, memberId)}/confirm", body).toChatSession()
    }

    // ---- Personas

    /** The member's persona, or null when none was created yet. */
    suspend fun findMemberPersona(session: GenealogySession, genealogyId: String, memberId: String): PersonaDetail? = io {
        // A 404 from the persona route stands for "no persona".
        try {
            get(session, "${genealogy(genealogyId)}/members/${encodePath(memberId)}/persona").toPersona()
        } catch (notFound: GenealogyApiException) {
            // Only status 404 becomes null. Any other GenealogyApiException is rethrown unchanged.
            if (notFound.statusCode != 404) throw notFound
            null
        }
    }

    /** Creates the persona of persona.memberId from its fields; an existing one is returned as is. */
    suspend fun createPersona(session: GenealogySession, genealogyId: String, persona: PersonaDetail): PersonaDetail = io {
        // Uses the same toUpdatePayload body as updatePersona, but posts it to the personas
        // collection instead of putting it to persona.id.
        post(session, "${genealogy(genealogyId)}/personas", persona.toUpdatePayload()).toPersona()
    }

    suspend fun getPersona(session: GenealogySession, genealogyId: String, personaId: String): PersonaDetail = io {
        get(session, persona(genealogyId, personaId)).toPersona()
    }

    suspend fun updatePersona(session: GenealogySession, genealogyId: String, persona: PersonaDetail): PersonaDetail = io {
        // persona.id selects the target path. The server's answer is returned in place of the
        // argument.
        put(session, persona(genealogyId, persona.id), persona.toUpdatePayload()).toPersona()
    }

    /** kind is "photo", "voice" or "video". */
    suspend fun uploadDigitalAsset(
        session: GenealogySession,
        genealogyId: String,
        personaId: String,
        kind: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String
    ): PersonaDetail = io {
        // kind is escaped and appended as the last path segment, so the server route decides which
        // kinds it accepts.
        upload(session, "${persona(genealogyId, personaId)}/assets/${encodePath(kind)}", emptyMap(), "file", fileName, mimeType, bytes).toPersona()
    }

    /** Uploads the voice sample that cloneVoice uses, with its transcript. */
    suspend fun uploadVoiceSample(
        session: GenealogySession,
        genealogyId: String,
        personaId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        transcript: String = ""
    ): PersonaDetail = io {
        // Same route as uploadDigitalAsset with kind voice, plus a source_audio_text form field
        // that is sent even when the transcript is empty.
        upload(
            session, "${persona(genealogyId, personaId)}/assets/voice",
            mapOf("source_audio_text" to transcript), "file", fileName, mimeType, bytes
        ).toPersona()
    }

    suspend fun distillPersona(session: GenealogySession, genealogyId: String, personaId: String, notes: String): PersonaDetail = io {
        // notes go out unmodified as source_text, and the persona as the server then holds it is
        // returned.
        post(session, "${persona(genealogyId, personaId)}/distill", JSONObject().put("source_text", notes)).toPersona()
    }

    suspend fun cloneVoice(session: GenealogySession, genealogyId: String, personaId: String): PersonaDetail = io {
        // Posts an empty JSON object, so cloning has to work from what is already stored on the
        // persona.
        post(session, "${persona(genealogyId, personaId)}/voice/clone").toPersona()
    }

    suspend fun previewPersonaVoice(session: GenealogySession, genealogyId: String, personaId: String): ByteArray = io {
        // Returns playable audio bytes, not JSON. Failures arrive only as exceptions from send.
        requestBytes(session.baseUrl, "GET", "${persona(genealogyId, personaId)}/voice/preview", session.token, "audio/mpeg,audio/*")
    }

    suspend fun generateDigitalHuman(session: GenealogySession, genealogyId: String, personaId: String, prompt: String): PersonaDetail = io {
        // The prompt is the only body field, and the answer is parsed as the updated persona.
        post(session, "${persona(genealogyId, personaId)}/digital-human", JSONObject().put("prompt", prompt)).toPersona()
    }

    suspend fun getDigitalHumanVideo(session: GenealogySession, genealogyId: String, personaId: String): ByteArray = io {
        // Downloads the generated video fully into memory, accepting only video/mp4.
        requestBytes(session.baseUrl, "GET", "${persona(genealogyId, personaId)}/digital-human/video", session.token, "video/mp4")
    }

    // ---- Account model settings (a blank apiKey keeps the stored key)

    suspend fun voiceModelSettings(session: GenealogySession): VoiceModelSettings = io {
        get(session, "/api/me/voice-model").toVoiceSettings()
    }

    /**
     * Packs the loose values into a VoiceModelSettingsRequest. Its toJson trims every value except
     * mode and vendor.
     */
    suspend fun saveVoiceModelSettings(
        session: GenealogySession,
        mode: String,
        vendor: String,
        baseUrl: String,
        model: String,
        cloneModel: String,
        apiKey: String
    ): VoiceModelSettings = saveVoiceModelSettings(session, VoiceModelSettingsRequest(mode, vendor, baseUrl, model, cloneModel, apiKey))

    suspend fun saveVoiceModelSettings(session: GenealogySession, request: VoiceModelSettingsRequest): VoiceModelSettings = io {
        // PUT replaces the account's voice settings, and the stored settings come back in the
        // answer.
        put(session, "/api/me/voice-model", request.toJson()).toVoiceSettings()
    }

    /** Tests the typed values as a custom model. */
    suspend fun testVoiceModelSettings(
        session: GenealogySession,
        vendor: String,
        baseUrl: String,
        model: String,
        cloneModel: String,
        apiKey: String
    ): String = testVoiceModelSettings(session, VoiceModelSettingsRequest("custom", vendor, baseUrl, model, cloneModel, apiKey)).message

    /**
     * Unlike the overload above, sends the request's own mode. A missing message becomes an empty
     * string, and a non-2xx answer throws from send instead of returning.
     */
    suspend fun testVoiceModelSettings(session: GenealogySession, request: VoiceModelSettingsRequest): ModelSettingsTestResult = io {
        ModelSettingsTestResult(post(session, "/api/me/voice-model/test", request.toJson()).optString("message"))
    }

    suspend fun videoModelSettings(session: GenealogySession): VideoModelSettings = io {
        get(session, "/api/me/video-model").toVideoSettings()
    }

    /**
     * Packs the three values into a VideoModelSettingsRequest, whose toJson trims each of them.
     */
    suspend fun saveVideoModelSettings(session: GenealogySession, baseUrl: String, model: String, apiKey: String): VideoModelSettings =
        saveVideoModelSettings(session, VideoModelSettingsRequest(baseUrl, model, apiKey))

    suspend fun saveVideoModelSettings(session: GenealogySession, request: VideoModelSettingsRequest): VideoModelSettings = io {
        // The stored settings come back in the answer, read with the same defaults as
        // videoModelSettings.
        put(session, "/api/me/video-model", request.toJson()).toVideoSettings()
    }

    /**
     * Returns only the message text of the test result.
     */
    suspend fun testVideoModelSettings(session: GenealogySession, baseUrl: String, model: String, apiKey: String): String =
        testVideoModelSettings(session, VideoModelSettingsRequest(baseUrl, model, apiKey)).message

    suspend fun testVideoModelSettings(session: GenealogySession, request: VideoModelSettingsRequest): ModelSettingsTestResult = io {
        // A missing message becomes an empty string. A non-2xx answer throws from send rather than
        // producing a result.
        ModelSettingsTestResult(post(session, "/api/me/video-model/test", request.toJson()).optString("message"))
    }

    // ---- App updates, as published by the signed-in server

    suspend fun checkUpdate(session: GenealogySession, currentVersionCode: Int): AppVersionInfo = io {
        // The version code is an Int, so it is put into the query string without escaping.
        val json = get(session, "/api/app/update?version_code=$currentVersionCode")
        // Every field is optional. An empty 2xx answer becomes {} in request, which reads as
        // available=false, force_update=false and size 0.
        AppVersionInfo(
            available = json.optBoolean("available"),
            latestVersionName = json.optString("latest_version_name"),
            latestVersionCode = json.optInt("latest_version_code"),
            downloadUrl = json.optString("download_url"),
            sha256 = json.optString("sha256"),
            size = json.optLong("size"),
            releaseNotes = json.optString("release_notes"),
            forceUpdate = json.optBoolean("force_update"),
        )
    }

    // ---- Transport

    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The three verb helpers take the base URL and token from the session on every call, and
     * nothing is cached in the client.
     */
    private fun get(session: GenealogySession, path: String) = request(session.baseUrl, "GET", path, null, session.token)

    /**
     * Because of the default empty JSONObject, a POST without fields still sends {} with a JSON
     * Content-Type.
     */
    private fun post(session: GenealogySession, path: String, body: JSONObject = JSONObject()) =
        request(session.baseUrl, "POST", path, body, session.token)

    private fun put(session: GenealogySession, path: String, body: JSONObject) = request(session.baseUrl, "PUT", path, body, session.token)

    /**
     * Every per-genealogy route starts with this prefix, with the id escaped as one segment.
     */
    private fun genealogy(genealogyId: String) = "/api/genealogies/${encodePath(genealogyId)}"

    private fun persona(genealogyId: String, personaId: String) = "${genealogy(genealogyId)}/personas/${encodePath(personaId)}"

    /**
     * The relationship routes hang off the member, so resolve and confirm are built by appending
     * to this path.
     */
    private fun relationship(genealogyId: String, memberId: String) = "${genealogy(genealogyId)}/members/${encodePath(memberId)}/relationship"

    /**
     * Builds a multipart/form-data body by hand in memory: the text fields first, then the single
     * file part, then the closing boundary.
     */
    private fun upload(
        session: GenealogySession,
        path: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): JSONObject {
        // A random UUID in the boundary keeps it from being likely to appear inside the uploaded
        // bytes.
        val boundary = "selbeza-${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()
        // Each text field forms one part: a boundary line, a Content-Disposition header, a blank
        // line, the value, then CRLF.
        fields.forEach { (name, value) ->
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
        }
        body.write(
            ("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\n" +
                "Content-Type: $mimeType\r\n\r\n").toByteArray()
        )
        // The file bytes follow the header's blank line directly. The CRLF written next belongs to
        // the closing delimiter, not to the file.
        body.write(bytes)
        // The trailing -- after the boundary marks the last part and ends the form.
        body.write("\r\n--$boundary--\r\n".toByteArray())
        // The Content-Type must carry the same boundary string used in the body, or the server
        // cannot split the parts.
        val answer = send(session.baseUrl, "POST", path, session.token, "application/json", body.toByteArray(), "multipart/form-data; boundary=$boundary")
        // Unlike request, a blank answer is not replaced with {}, so an empty upload response
        // throws JSONException.
        return JSONObject(String(answer, Charsets.UTF_8))
    }

    /**
     * Sole transport for this client. Each call uses a new connection that is disconnected in
     * finally, returns the whole body on 2xx, and throws otherwise.
     */
    private fun send(baseUrl: String, method: String, path: String, token: String?, accept: String, body: ByteArray?, contentType: String?): ByteArray {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            // Voice turns may take the server up to 150 s.
            connection.readTimeout = 180_000
            connection.setRequestProperty("Accept", accept)
            // A null or blank token sends no Authorization header at all, rather than an empty
            // Bearer value.
            if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            // The body must be written before responseCode is read, because reading the code sends
            // the request and closes the output side.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Blocks until the status line arrives or the timeouts elapse.
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null when there is no error body, which leaves text empty.
                val text = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                // A non-JSON error body, such as an HTML page, makes JSONObject throw inside
                // runCatching, so message becomes null.
                val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                // A blank or missing server message falls back to a generic text with the status,
                // for example a 502 with an HTML body reports HTTP 502.
                throw GenealogyApiException(message?.takeIf { it.isNotBlank() } ?: "家谱服务返回错误（HTTP $status）", status)
            }
            // The whole response body is read into memory.
            return connection.inputStream.use { it.readBytes() }
        } catch (failure: IOException) {
            // Any IOException raised while connecting, writing or reading, timeouts included, is
            // rethrown with a user-facing message and the original as its cause.
            throw IOException("无法连接家谱服务，请检查服务地址和网络（${failure.message ?: failure.javaClass.simpleName}）", failure)
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }

    /**
     * Static helpers for building session base URLs and path segments.
     */
    companion object {
        /** Trims, adds https:// when no scheme is given and drops trailing slashes; a path prefix stays. */
        fun normalizeBaseUrl(baseUrl: String): String {
            // Trims whitespace first, then slashes, so " example.org/api/ " becomes
            // example.org/api before the scheme check.
            val trimmed = baseUrl.trim().trimEnd('/')
            return if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        }

        /** Escapes one path segment, spaces as %20. */
        fun encodePath(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    }
}

/** Result of a model settings test: the server's message, also when the connection failed. */
data class ModelSettingsTestResult(val message: String)

/**
 * Keeps list order; an empty list gives an empty array.
 */
internal fun List<String>.toJsonArray(): JSONArray = JSONArray().also { array ->
    forEach { value -> array.put(value) }
}

/**
 * Throws JSONException if any element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * A missing array arrives as null and gives an empty list.
 */
private fun JSONArray?.strings(): List<String> = this?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()

/**
 * Only id and genealogy_id are required. Blank portrait_reference and last_message become null,
 * while other missing strings stay empty.
 */
private fun JSONObject.toMember() = GenealogyMember(
    id = getString("id"),
    genealogyId = getString("genealogy_id"),
    genealogyName = optString("genealogy_name"),
    personaId = optString("persona_id"),
    chatId = optString("chat_id"),
    displayName = optString("display_name"),
    relationshipToViewer = optString("relationship_to_viewer"),
    birthDate = optString("birth_date"),
    deathDate = optString("death_date"),
    branch = optString("branch"),
    memorialEnabled = optBoolean("memorial_enabled"),
    summary = optString("summary"),
    biography = optString("biography"),
    personality = optString("personality"),
    speechStyle = optString("speech_style"),
    distilledProfile = optString("distilled_profile"),
    voiceReady = optBoolean("voice_ready"),
    avatarReady = optBoolean("avatar_ready"),
    digitalHumanReady = optBoolean("digital_human_ready"),
    hasVoiceSample = optBoolean("has_voice_sample"),
    mediaVersion = optString("media_version"),
    portraitReference = optString("portrait_reference").ifBlank { null },
    lastMessage = optString("last_message").ifBlank { null },
)

/**
 * Only id is required. Missing visibility defaults to private and a missing role to owner.
 */
private fun JSONObject.toSummary() = GenealogySummary(
    id = getString("id"),
    name = optString("name"),
    description = optString("description"),
    visibility = optString("visibility", "private"),
    isDemo = optBoolean("is_demo"),
    rootMemberId = optString("root_member_id"),
    memberCount = optInt("member_count"),
    deceasedCount = optInt("deceased_count"),
    generations = optInt("generations"),
    role = optString("role", "owner"),
    updatedAt = optString("updated_at"),
)

/**
 * Missing gender defaults to male and generation to 1. lifespan_events is kept as raw JSON text,
 * or [] when absent.
 */
private fun JSONObject.toMemberRecord() = GenealogyMemberRecord(
    id = getString("id"),
    genealogyId = optString("genealogy_id"),
    name = optString("name"),
    gender = optString("gender", "male"),
    birthDate = optString("birth_date"),
    deathDate = optString("death_date"),
    generation = optInt("generation", 1),
    bio = optString("bio"),
    fatherId = optString("father_id"),
    motherId = optString("mother_id"),
    spouseIds = optJSONArray("spouse_ids").strings(),
    formerName = optString("former_name"),
    ethnicity = optString("ethnicity"),
    ancestralHometown = optString("ancestral_hometown"),
    birthPlace = optString("birth_place"),
    burialPlace = optString("burial_place"),
    maritalStatus = optString("marital_status"),
    adoptedBy = optString("adopted_by"),
    generationChar = optString("generation_char"),
    courtesyName = optString("courtesy_name"),
    rank = optString("rank"),
    brotherIds = optJSONArray("brother_ids").strings(),
    sisterIds = optJSONArray("sister_ids").strings(),
    childIds = optJSONArray("child_ids").strings(),
    occupation = optString("occupation"),
    education = optString("education"),
    currentAddress = optString("current_address"),
    contact = optString("contact"),
    video = optString("video"),
    pedigreeLink = optString("pedigree_link"),
    lifespanEventsJson = optJSONArray("lifespan_events")?.toString() ?: "[]",
    fatherName = optString("father_name"),
    motherName = optString("mother_name"),
    spouseNames = optJSONArray("spouse_names").strings(),
    childrenCount = optInt("children_count"),
    hasPhoto = optBoolean("has_photo"),
)

/**
 * Only id is required. A missing status reads as draft and a missing voice_source as none.
 */
private fun JSONObject.toPersona() = PersonaDetail(
    id = getString("id"),
    genealogyId = optString("genealogy_id"),
    memberId = optString("member_id"),
    personaName = optString("persona_name"),
    relationshipLabel = optString("relationship_label"),
    personality = optString("personality"),
    speechStyle = optString("speech_style"),
    lifeSummary = optString("life_summary"),
    voiceId = optString("voice_id"),
    avatarPath = optString("avatar_path"),
    enabled = optBoolean("enabled"),
    status = optString("status", "draft"),
    voiceSource = optString("voice_source", "none"),
    sourceAudioPath = optString("source_audio_path"),
    sourceAudioText = optString("source_audio_text"),
    voiceStatus = optString("voice_status"),
    voiceError = optString("voice_error"),
    distilledProfile = optString("distilled_profile"),
    distillationJson = optString("distillation_json"),
    distillationSourceText = optString("distillation_source_text"),
    distillationStatus = optString("distillation_status"),
    distillationError = optString("distillation_error"),
    digitalHumanPath = optString("digital_human_path"),
    digitalHumanStatus = optString("digital_human_status"),
    digitalHumanError = optString("digital_human_error"),
)

/**
 * chat_id is the only required key, and every other field falls back to an empty string.
 */
private fun JSONObject.toChatSession() = ServerChatSession(
    chatId = getString("chat_id"),
    personaId = optString("persona_id"),
    memberId = optString("member_id"),
    viewerMemberId = optString("viewer_member_id"),
    relationshipLabel = optString("relationship_label"),
    viewerLabel = optString("viewer_label"),
    relationshipText = optString("relationship_text"),
    viewerMemberName = optString("viewer_member_name"),
)

/**
 * Every key is optional, so an answer without resolved reads as false. savedRelationship relies on
 * this to return null.
 */
private fun JSONObject.toResolution() = RelationshipResolution(
    resolved = optBoolean("resolved"),
    mode = optString("mode"),
    source = optString("source"),
    viewerMemberId = optString("viewer_member_id"),
    viewerName = optString("viewer_name"),
    targetMemberId = optString("target_member_id"),
    targetName = optString("target_name"),
    targetLabel = optString("target_label"),
    viewerLabel = optString("viewer_label"),
    summary = optString("summary"),
    relationshipText = optString("relationship_text"),
    generationGap = optInt("generation_gap"),
)

/**
 * A missing mode defaults to builtin, and a missing provider or vendor to bailian.
 */
private fun JSONObject.toVoiceSettings() = VoiceModelSettings(
    mode = optString("mode", "builtin"),
    configured = optBoolean("configured"),
    provider = optString("provider", "bailian"),
    vendor = optString("vendor", "bailian"),
    baseUrl = optString("base_url"),
    model = optString("model"),
    cloneModel = optString("clone_model"),
    customConfigured = optBoolean("custom_configured"),
    platformConfigured = optBoolean("platform_configured"),
    platformModel = optString("platform_model"),
    builtinName = optString("builtin_name"),
    vendorLabel = optString("vendor_label"),
    hasApiKey = optBoolean("has_api_key"),
)

/**
 * All keys are optional, so an empty answer reads as not configured and without an API key.
 */
private fun JSONObject.toVideoSettings() = VideoModelSettings(
    configured = optBoolean("configured"),
    baseUrl = optString("base_url"),
    model = optString("model"),
    statusText = optString("status_text"),
    hasApiKey = optBoolean("has_api_key"),
)

/**
 * mode and vendor are sent untrimmed, while the other values are trimmed, so an apiKey of only
 * spaces goes out as an empty string.
 */
private fun VoiceModelSettingsRequest.toJson() = JSONObject()
    .put("mode", mode)
    .put("vendor", vendor)
    .put("base_url", baseUrl.trim())
    .put("model", model.trim())
    .put("clone_model", cloneModel.trim())
    .put("api_key", apiKey.trim())

/**
 * All three values are trimmed before sending.
 */
private fun VideoModelSettingsRequest.toJson() = JSONObject()
    .put("base_url", baseUrl.trim())
    .put("model", model.trim())
    .put("api_key", apiKey.trim())
