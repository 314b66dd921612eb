package com.selbeza.memory.domain

import com.selbeza.memory.data.MemoriamPerson

/** Access to genealogy members and their mapping to memorial profiles. */
interface GenealogyGateway {
    /**
     * Member lookups take the logged-in session and report their outcome through GatewayResult.
     */
    suspend fun listMemorialMembers(session: GenealogySession): GatewayResult<List<GenealogyMember>>

    suspend fun getMember(memberId: String, session: GenealogySession): GatewayResult<GenealogyMember>

    /**
     * Mapping needs no session, unlike the suspend lookups.
     */
    fun toMemoriamPerson(member: GenealogyMember): MemoriamPerson

    /** Fills in call media for the person; by default returns the person unchanged. */
    suspend fun hydrateCallMedia(
        person: MemoriamPerson,
        session: GenealogySession,
    ): MemoriamPerson = person

    /** Deep link that opens this member. */
    fun memberDeepLink(memberId: String): String
}
