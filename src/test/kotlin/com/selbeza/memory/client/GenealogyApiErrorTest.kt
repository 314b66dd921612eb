/*
 * Runs the real API client against a JDK HttpServer on a free loopback port that records each
 * request's method, raw path and Authorization header. Paths ending in /members get a 502 HTML
 * page and all others a 404 JSON body with a message, so the tests check how GenealogyApiException
 * is filled from each body shape.
 */
package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogyApiException
import com.selbeza.memory.domain.GenealogySession
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetSocketAddress

/** How the client maps a server's failures, whatever the body looks like, and what it sends. */
class GenealogyApiErrorTest {
    private val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen += "${exchange.requestMethod} ${exchange.requestURI.rawPath} ${exchange.requestHeaders.getFirst("Authorization")}"
            val (status, body) = when {
                exchange.requestURI.rawPath.endsWith("/members") -> 502 to "<html>Bad gateway</html>"
                else -> 404 to """{"message":"音频不存在"}"""
            }
            // Length is the UTF-8 byte count, which exceeds the character count for the multi-byte
            // message.
            exchange.sendResponseHeaders(status, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val session = GenealogySession("http://127.0.0.1:${server.address.port}/jiapu", "t0k", 1, "u")

    @After
    fun stop() = server.stop(0)

    /**
     * fail throws an AssertionError that this catch does not handle, so a call that returns
     * normally fails the test; the throw only gives the block a return type.
     */
    private fun failure(block: suspend () -> Unit): GenealogyApiException = runBlocking {
        try {
            block()
            fail("no failure")
            throw AssertionError()
        } catch (error: GenealogyApiException) {
            error
        }
    }

    @Test
    fun serverMessageAndStatusAreKeptAndPathsAreEscapedUnderThePrefix() {
        // The space and the slash inside the ids must arrive as %20 and %2F, appended under the
        // /jiapu prefix of the base URL.
        val error = failure { GenealogyApiClient().downloadChatMessageAudio(session, "g 1", "c/2", "3") }
        assertEquals(404 to "音频不存在", error.statusCode to error.message)
        assertEquals("GET /jiapu/api/genealogies/g%201/memorial/chats/c%2F2/media/3 Bearer t0k", seen.single())
    }

    @Test
    fun aBodyWithoutMessageGivesTheStatus() {
        val error = failure { GenealogyApiClient().listMembers(session) }
        // The HTML body has no message field, so the client builds the text from the status alone.
        assertEquals(502 to "家谱服务返回错误（HTTP 502）", error.statusCode to error.message)
    }

    @Test
    fun addressesAreNormalized() {
        assertEquals("https://genealogy.example/jiapu", GenealogyApiClient.normalizeBaseUrl(" genealogy.example/jiapu// "))
        assertEquals("http://127.0.0.1:8080", GenealogyApiClient.normalizeBaseUrl("http://127.0.0.1:8080/"))
    }
}
