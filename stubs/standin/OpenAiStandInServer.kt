// Stand-in for a user's own OpenAI-compatible language model service (the providers in
// domain/LlmPresets.kt), which cannot be had here. It serves the two paths the app's
// OpenAiCompatibleClient calls, under a /v1 prefix, on 127.0.0.1:
//   GET  /v1/models            -> {"object":"list","data":[{"id":...,"object":"model"}]}
//   POST /v1/chat/completions  -> {"choices":[{"message":{"role":"assistant","content":...}}]}
// A request without "Authorization: Bearer <the key it was started with>" gets 401 and an
// OpenAI-style error JSON. The answer is computed from the messages received: it takes up the last
// user message and the persona the system message names, like a very plain language model.
// Run alone: main class com.selbeza.memory.standin.OpenAiStandInServer, arguments port, apiKey,
// model..., e.g. `18080 sk-test deepseek-chat qwen-plus`.
package com.selbeza.memory.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class OpenAiStandInServer(
    private val apiKey: String,
    private val models: List<String>,
) {
    private var server: HttpServer? = null

    /** Every chat request body received with a valid key, in order. */
    val chatRequests: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** Starts listening; port 0 picks a free port. Returns the port in use. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/v1/models") { exchange -> handle(exchange) { models(exchange) } }
        http.createContext("/v1/chat/completions") { exchange -> handle(exchange) { chat(exchange) } }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, answer: () -> Pair<Int, JSONObject>) {
        val (status, body) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" ->
                401 to error("Incorrect API key provided.", "invalid_api_key")
            else -> runCatching(answer).getOrElse { 400 to error(it.message ?: "bad request", "invalid_request_error") }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun models(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "GET") return 405 to error("Use GET.", "method_not_allowed")
        val data = JSONArray()
        models.forEach { data.put(JSONObject().put("id", it).put("object", "model").put("owned_by", "stand-in")) }
        return 200 to JSONObject().put("object", "list").put("data", data)
    }

    private fun chat(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to error("Use POST.", "method_not_allowed")
        val request = JSONObject(exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) })
        val model = request.getString("model")
        if (model !in models) return 404 to error("The model `$model` does not exist.", "model_not_found")
        chatRequests += request
        val messages = request.getJSONArray("messages")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val system = all.lastOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        val lastUser = all.lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        // The persona is the first name the system message puts in quotes after "称你为".
        val persona = Regex("称你为[“\"]([^”\"]+)[”\"]").find(system)?.groupValues?.get(1)
        val content = buildString {
            if (persona != null) append("我是${persona}的缅怀形象。")
            append("你说「").append(lastUser.trim()).append("」")
            append("，这是我们第 ${all.count { it.optString("role") == "user" }} 次说话。")
        }
        val reply = JSONObject()
            .put("id", "chatcmpl-standin-${chatRequests.size}")
            .put("object", "chat.completion")
            .put("model", model)
            .put(
                "choices",
                JSONArray().put(
                    JSONObject().put("index", 0).put("finish_reason", "stop")
                        .put("message", JSONObject().put("role", "assistant").put("content", content)),
                ),
            )
        return 200 to reply
    }

    private fun error(message: String, code: String): JSONObject =
        JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error").put("code", code))

    companion object {
        /** In a companion, so other stand-ins of this package can have their own main. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 18080
            val apiKey = args.getOrNull(1) ?: "sk-standin"
            val models = args.drop(2).ifEmpty { listOf("standin-chat") }
            val bound = OpenAiStandInServer(apiKey, models).start(port)
            println("OpenAI-compatible stand-in on http://127.0.0.1:$bound/v1 (models: ${models.joinToString()})")
            Thread.currentThread().join()
        }
    }
}
