/*
 * Keeps a thread-safe, in-memory map from each genealogy and member pair to its ServerChatSession.
 * Calling remember again for the same pair replaces the earlier session.
 */
package com.selbeza.memory.domain

import java.util.concurrent.ConcurrentHashMap

class GenealogyChatSessions {
    private val sessions = ConcurrentHashMap<String, ServerChatSession>()

    fun remember(
        genealogyId: String,
        memberId: String,
        session: ServerChatSession
    ) {
        sessions[key(genealogyId, memberId)] = session
    }

    fun find(genealogyId: String, memberId: String): ServerChatSession? {
        return sessions[key(genealogyId, memberId)]
    }

    /**
     * Forgets every remembered chat session.
     */
    fun clear() {
        sessions.clear()
    }

    /**
     * The key is the genealogy id, a slash, then the member id; for example, g1 and m2 give
     * "g1/m2".
     */
    private fun key(genealogyId: String, memberId: String): String {
        return "$genealogyId/$memberId"
    }
}
