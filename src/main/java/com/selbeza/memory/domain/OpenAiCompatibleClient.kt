package com.selbeza.memory.domain

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the user's own OpenAI-compatible provider. baseUrl already ends in the API version
 * (e.g. ".../v1"), so the paths are appended to it. Every call runs on the IO dispatcher and
 * reports failure through the Result, never by throwing.
 */
class OpenAiCompatibleClient {
    /** POST {baseUrl}/chat/completions; a blank answer is a failure. */
    suspend fun complete(provider: LlmProviderConfig, messages: List<LlmChatMessage>): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("model", provider.model)
                    .put(
                        "messages",
                        JSONArray().apply {
                            messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
                        },
                    )
                val response = send(provider, "POST", "/chat/completions", body)
                val content = response.getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").optString("content")
                require(content.isNotBlank()) { "模型没有返回内容" }
                content
            }
        }

    /** GET {baseUrl}/models: the ids of data[]; an empty list is a success. */
    suspend fun listModels(provider: LlmProviderConfig): Result<List<String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val data = send(provider, "GET", "/models", null).optJSONArray("data") ?: JSONArray()
                (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id")?.takeIf(String::isNotBlank) }
            }
        }

    /** A one-line chat with the configured model; the success text names the model and its answer. */
    suspend fun testConnection(provider: LlmProviderConfig): Result<String> =
        complete(provider, listOf(LlmChatMessage("user", "你好，请用一句话回复，确认连接正常。")))
            .map { "${provider.model} 已回复「${it.trim().take(40)}」" }

    private fun send(provider: LlmProviderConfig, method: String, path: String, body: JSONObject?): JSONObject {
        val connection = URL(provider.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Authorization", "Bearer ${provider.apiKey}")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // OpenAI-style errors carry {"error": {"message": ...}}; anything else shows the status.
                val message = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
                throw IllegalStateException("模型服务返回 HTTP $status" + (message?.let { "：$it" } ?: ""))
            }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 60_000
    }
}
