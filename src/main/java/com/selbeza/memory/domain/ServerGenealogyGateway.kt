/*
 * Adapts a genealogy API client to the GenealogyGateway contract. Member lookups run inside
 * runCatching, so a thrown error becomes a GatewayResult.Failure carrying a readable message and a
 * status code. toMemoriamPerson maps a fetched member to a MemoriamPerson, filling gaps with fixed
 * fallback texts and building an evidence list from the member's flags. hydrateCallMedia runs only
 * when a cache directory was supplied. It fetches video and voice bytes through cachedMedia and
 * stores them under call-media, named by kind, persona id and a version hash. It then returns a
 * copy of the person that points at the local file URIs.
 */
package com.selbeza.memory.domain

import com.selbeza.memory.data.AuthorizationState
import com.selbeza.memory.data.EvidenceKind
import com.selbeza.memory.data.MemberOrigin
import com.selbeza.memory.data.MemoriamPerson
import com.selbeza.memory.data.MemoryEvidence
import java.io.File
import kotlinx.coroutines.CancellationException

class ServerGenealogyGateway(
    private val api: GenealogyApiClient,
    private val cacheDir: File? = null,
) : GenealogyGateway {
    /**
     * The memorialEnabled filter runs inside runCatching, so the list holds only memorial members,
     * and any error from listMembers becomes a Failure.
     */
    override suspend fun listMemorialMembers(session: GenealogySession): GatewayResult<List<GenealogyMember>> =
        runCatching { api.listMembers(session).filter { it.memorialEnabled } }
            .fold(
                onSuccess = { GatewayResult.Success(it) },
                onFailure = { GatewayResult.Failure(it.readableMessage(), it.statusCode()) },
            )

    override suspend fun getMember(memberId: String, session: GenealogySession): GatewayResult<GenealogyMember> =
        runCatching { api.getMember(session, memberId) }
            .fold(
                onSuccess = { GatewayResult.Success(it) },
                onFailure = { GatewayResult.Failure(it.readableMessage(), it.statusCode()) },
            )

    override fun toMemoriamPerson(member: GenealogyMember): MemoriamPerson {
        // yearOf takes the first four-digit run starting with 18, 19 or 20, so "1932-05-01" gives
        // "1932" and a date outside that range gives null.
        val birthYear = member.birthDate.yearOf()
        val deathYear = member.deathDate.yearOf()
        // Both years give "1932 - 2008", a single known year stands alone, and neither year falls
        // back to a fixed text.
        val lifeSpan = listOfNotNull(birthYear, deathYear).joinToString(" - ").ifBlank { "生卒待补" }
        // A blank summary falls back to the biography, and a blank biography falls back to a fixed
        // text.
        val summary = member.summary.ifBlank {
            member.biography.ifBlank { "从家谱读取的缅怀成员，详细资料由家人在家谱中维护。" }
        }
        // A blank relationship falls back to a generic family term, and the relation evidence
        // below applies the same fallback.
        val relation = member.relationshipToViewer.ifBlank { "家人" }
        // The id combines genealogy id and member id, so the same member id in two genealogies
        // gives two distinct persons.
        return MemoriamPerson(
            id = "genealogy-${member.genealogyId}-${member.id}",
            name = member.displayName,
            relationship = relation,
            years = lifeSpan,
            hometown = member.branch,
            summary = summary,
            tone = member.speechStyle.ifBlank { "按家谱人物档案中的说话方式" },
            catchphrases = emptyList(),
            addressAs = "你",
            // Stable 1..3 value derived from the member id
            portraitStyle = ((member.id.hashCode() and Int.MAX_VALUE) % 3) + 1,
            authorization = if (member.memorialEnabled) AuthorizationState.AUTHORIZED else AuthorizationState.FAMILY_CONFIRMING,
            origin = MemberOrigin.GENEALOGY,
            evidence = buildList {
                // Relation evidence is always added first, and its tags drop the branch when it is
                // blank.
                add(
                    MemoryEvidence(
                        id = "genealogy-relation-${member.id}",
                        kind = EvidenceKind.RELATION,
                        title = "家谱关系",
                        quote = "${member.displayName}与当前账号的关系为：${member.relationshipToViewer.ifBlank { "家人" }}。",
                        source = "家谱 · ${member.genealogyName}",
                        tags = listOf("关系", member.branch).filter { it.isNotBlank() },
                    ),
                )
                // Story evidence appears only for a non-blank biography, quoting it in full.
                if (member.biography.isNotBlank()) {
                    add(
                        MemoryEvidence(
                            id = "genealogy-bio-${member.id}",
                            kind = EvidenceKind.STORY,
                            title = "家谱生平",
                            quote = member.biography,
                            source = "家谱 · ${member.genealogyName}",
                            tags = listOf("生平"),
                        ),
                    )
                }
                // Voice evidence depends only on voiceReady and carries no quote from the member.
                if (member.voiceReady) {
                    add(
                        MemoryEvidence(
                            id = "genealogy-voice-${member.id}",
                            kind = EvidenceKind.VOICE,
                            title = "已启用声音资料",
                            quote = "家谱人物档案中已启用这位先人的声音资料。",
                            source = "家谱 · 人物档案",
                            tags = listOf("声音"),
                        ),
                    )
                }
                // Either a portrait reference or avatarReady adds one photo entry, and avatarReady
                // picks the wording even when a reference also exists.
                if (member.portraitReference != null || member.avatarReady) {
                    add(
                        MemoryEvidence(
                            id = "genealogy-photo-${member.id}",
                            kind = EvidenceKind.PHOTO,
                            title = if (member.avatarReady) "人物档案照片" else "家谱照片",
                            quote = if (member.avatarReady) "人物档案中保存了一张可用于数字形象的正面照片。" else "家谱中保存了一张可授权的成员照片。",
                            source = "家谱 · ${member.genealogyName}",
                            tags = listOf("照片"),
                        ),
                    )
                }
                // A generated digital human is recorded as VIDEO evidence.
                if (member.digitalHumanReady) {
                    add(
                        MemoryEvidence(
                            id = "genealogy-digital-${member.id}",
                            kind = EvidenceKind.VIDEO,
                            title = "数字形象",
                            quote = "人物档案中已生成缅怀数字形象。",
                            source = "人物档案",
                            tags = listOf("数字形象"),
                        ),
                    )
                }
            },
            genealogyId = member.genealogyId,
            memberId = member.id,
            personaId = member.personaId,
            chatId = member.chatId.takeIf { it.isNotBlank() },
            lastConversation = member.lastMessage?.takeIf { it.isNotBlank() } ?: "尚未开始对话",
            biography = member.biography,
            mediaVersion = member.mediaVersion,
        )
    }

    /**
     * If video and voice are both ready and both loads succeed, the result is a copy with both
     * URIs set. A failure in one load leaves the other update intact.
     */
    override suspend fun hydrateCallMedia(
        person: MemoriamPerson,
        session: GenealogySession,
    ): MemoriamPerson {
        // Without a cache root, genealogy id or persona id, the input person is returned
        // unchanged.
        val cacheRoot = cacheDir ?: return person
        val genealogyId = person.genealogyId ?: return person
        val personaId = person.personaId ?: return person
        var result = person
        if (person.videoReady) {
            cachedMedia(cacheRoot, personaId, person.mediaVersion, "video", "mp4") {
                api.getDigitalHumanVideo(session, genealogyId, personaId)
            }?.let { result = result.copy(videoUri = it) }
        }
        if (person.voiceReady) {
            cachedMedia(cacheRoot, personaId, person.mediaVersion, "voice", "mp3") {
                api.previewPersonaVoice(session, genealogyId, personaId)
            }?.let { result = result.copy(voiceUri = it) }
        }
        return result
    }

    /**
     * Returns a file URI string for the cached bytes, or null when loading or writing fails.
     */
    private suspend fun cachedMedia(
        root: File,
        personaId: String,
        version: String,
        kind: String,
        extension: String,
        loader: suspend () -> ByteArray,
    ): String? {
        val folder = File(root, "call-media").apply { mkdirs() }
        // Characters outside the allowed set become underscores, so "p/1 x" turns into "p_1_x",
        // and the id is capped at 80 characters.
        val safeId = personaId.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        // The version's hash as unsigned hex keeps the file name short and free of '-', which the
        // cleanup step below relies on.
        val safeVersion = version.hashCode().toUInt().toString(16)
        val file = File(folder, "$kind-$safeId-$safeVersion.$extension")
        // A non-empty existing file is a cache hit, and a zero-length file is treated as missing
        // and fetched again.
        if (file.exists() && file.length() > 0L) return file.toURI().toString()
        // A loader failure or an empty payload yields null, so the caller keeps the person's
        // existing URL; a cancellation still stops the caller.
        val bytes = runCatching { loader() }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return null
        // An empty payload is not written, so it can never become a zero-length cache entry.
        if (bytes.isEmpty()) return null
        return runCatching {
            // Write to a temporary file first, then move it into place
            val partial = File(folder, "${file.name}.part")
            partial.writeBytes(bytes)
            // Deleting the old file first lets renameTo succeed where rename does not overwrite.
            if (file.exists()) file.delete()
            if (!partial.renameTo(file)) {
                partial.delete()
                // runCatching is inline, so this return leaves cachedMedia itself with null after
                // the partial file is removed.
                return null
            }
            // Remove cached files of older versions for the same persona and kind: the name before
            // its last '-' (the version) is exactly this kind and id, not a longer id.
            folder.listFiles()
                ?.filter { it.name.substringBeforeLast('-') == "$kind-$safeId" && it.name != file.name }
                ?.forEach(File::delete)
            // This string is the lambda's value, and runCatching turns any write or delete
            // exception into null.
            file.toURI().toString()
        }.getOrNull()
    }

    /**
     * The member id is inserted as given, without escaping.
     */
    override fun memberDeepLink(memberId: String): String = "selbeza://member/$memberId"

    private fun String.yearOf(): String? = Regex("(?:18|19|20)\\d{2}").find(this)?.value

    /**
     * A missing or blank exception message is replaced by a fixed connection-failure text.
     */
    private fun Throwable.readableMessage(): String = message?.takeIf { it.isNotBlank() } ?: "无法连接家谱服务"

    /**
     * Only GenealogyApiException carries a status, and every other error reports 0.
     */
    private fun Throwable.statusCode(): Int = (this as? GenealogyApiException)?.statusCode ?: 0
}
