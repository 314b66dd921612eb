/*
 * Stores LlmSettings for each user id inside one JSON document kept under the key "settings" in a
 * SecureStringStore named "nianxiang_llm". The document holds a version number and a users object
 * that maps each id to its mode and userProvider. load reads one user's entry, falls back to
 * root-level fields, and returns default LlmSettings on any parse failure. save and removeUser
 * read the whole document, change a single entry and write it all back, so other users' entries
 * are kept.
 */
package com.selbeza.memory.data

import android.content.Context
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmProviderConfig
import com.selbeza.memory.domain.LlmSettings
import org.json.JSONObject

class LlmConfigStore(context: Context) {
    private val secureStore = SecureStringStore(context, "nianxiang_llm")

    fun load(userId: String): LlmSettings {
        val raw = secureStore.get(KEY_SETTINGS) ?: return LlmSettings()
        return runCatching {
            val root = JSONObject(raw)
            // Fall back to the legacy single-user layout stored at the root
            val userSettings = root.optJSONObject("users")?.optJSONObject(userId)
                ?: root.takeIf { it.has("mode") || it.has("userProvider") }
            val mode = runCatching {
                // If there is no entry, the name here is empty and valueOf("") throws. That case
                // and any unknown mode name both end up as BUILT_IN.
                LlmMode.valueOf(userSettings?.optString("mode", LlmMode.BUILT_IN.name).orEmpty())
            }.getOrDefault(LlmMode.BUILT_IN)
            // A missing or non-object userProvider falls back to LlmPresets.custom.
            LlmSettings(
                mode = mode,
                userProvider = userSettings?.optJSONObject("userProvider")?.toProvider() ?: LlmPresets.custom,
            )
        }.getOrDefault(LlmSettings())
    }

    fun save(userId: String, settings: LlmSettings) {
        val root = readRoot().apply {
            put("version", 3)
            remove("builtInProviders")
            val users = optJSONObject("users") ?: JSONObject()
            users.put(
                userId,
                JSONObject()
                    .put("mode", settings.mode.name)
                    .put("userProvider", settings.userProvider.toJson()),
            )
            put("users", users)
            // Because these root-level fields are removed, after any save, load stops finding the
            // root layout for users who have no entry of their own.
            remove("mode")
            remove("userProvider")
        }
        secureStore.put(KEY_SETTINGS, root.toString())
    }

    fun removeUser(userId: String) {
        val root = readRoot()
        val users = root.optJSONObject("users") ?: return
        // Writes only when an entry existed, because remove returns null otherwise.
        if (users.remove(userId) != null) {
            secureStore.put(KEY_SETTINGS, root.toString())
        }
    }

    private fun readRoot(): JSONObject {
        val raw = secureStore.get(KEY_SETTINGS) ?: return JSONObject()
        // Unparseable content is treated as an empty document, so the next save replaces it.
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun LlmProviderConfig.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("baseUrl", baseUrl)
        .put("model", model)
        .put("apiKey", apiKey)
        .put("enabled", enabled)

    /**
     * A missing enabled flag reads as true.
     */
    private fun JSONObject.toProvider(): LlmProviderConfig = LlmProviderConfig(
        id = optString("id"),
        name = optString("name"),
        baseUrl = optString("baseUrl"),
        model = optString("model"),
        apiKey = optString("apiKey"),
        enabled = optBoolean("enabled", true),
    )

    private companion object {
        const val KEY_SETTINGS = "settings"
    }
}
