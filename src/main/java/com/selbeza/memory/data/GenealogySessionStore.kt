/*
 * Persists at most one GenealogySession as a JSON string under the single key "session" in a
 * SecureStringStore named "nianxiang_genealogy". save overwrites that entry, load parses and
 * validates it, and clear deletes it so later loads return null.
 */
package com.selbeza.memory.data

import android.content.Context
import com.selbeza.memory.domain.GenealogySession
import org.json.JSONObject

class GenealogySessionStore(context: Context) {
    private val secureStore = SecureStringStore(context, "nianxiang_genealogy")

    fun load(): GenealogySession? {
        val raw = secureStore.get(KEY_SESSION) ?: return null
        // Malformed JSON becomes null through getOrNull. A session that parses is also dropped
        // unless baseUrl and token are non-blank and userId is above zero.
        return runCatching {
            val obj = JSONObject(raw)
            // A missing string field reads as empty and a missing userId reads as 0, and the check
            // that follows rejects both. Only role has its own default, "user".
            GenealogySession(
                baseUrl = obj.optString("baseUrl"),
                token = obj.optString("token"),
                userId = obj.optInt("userId"),
                username = obj.optString("username"),
                nickname = obj.optString("nickname"),
                role = obj.optString("role", "user"),
            )
        }.getOrNull()?.takeIf { it.baseUrl.isNotBlank() && it.token.isNotBlank() && it.userId > 0 }
    }

    fun save(session: GenealogySession) {
        secureStore.put(
            KEY_SESSION,
            JSONObject()
                .put("baseUrl", session.baseUrl)
                .put("token", session.token)
                .put("userId", session.userId)
                .put("username", session.username)
                .put("nickname", session.nickname)
                .put("role", session.role)
                .toString(),
        )
    }

    fun clear() {
        secureStore.remove(KEY_SESSION)
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
