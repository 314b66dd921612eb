package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException
import java.net.ServerSocket

class GenealogyLoginTest : StandInFixture() {

    @Test
    fun loginKeepsTheNormalizedAddressAndTheAccount() {
        assertEquals(server.baseUrl, session.baseUrl)
        assertTrue(session.token.isNotBlank() && session.userId > 0)
        assertEquals("admin", session.username)
        assertEquals("admin", session.role)
    }

    @Test
    fun wrongPasswordIsA401WithTheServersMessage() {
        try {
            login("admin", "wrong")
            fail("login succeeded")
        } catch (error: GenealogyApiException) {
            assertEquals(401, error.statusCode)
            assertEquals("用户名或密码错误", error.message)
        }
    }

    @Test
    fun unreachableAddressIsANetworkErrorNotAnApiError() {
        // Binding port 0 and then closing the socket leaves a port with nothing listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            com.selbeza.memory.domain.loginSession(api, "http://127.0.0.1:$closedPort", "admin", "secret")
            fail("login succeeded")
        } catch (error: IOException) {
            assertTrue(error.message!!.startsWith("无法连接家谱服务"))
        }
    }

    @Test
    fun savedSessionStillWorksAfterAServerRestart() = runBlocking {
        server.stop()
        // start() reopens the same temporary folder, but on a new port, so the saved session needs
        // only its baseUrl swapped.
        server = start()
        val resumed = session.copy(baseUrl = server.baseUrl)
        assertTrue(api.listGenealogies(resumed).any { it.isDemo })
        try {
            api.listGenealogies(resumed.copy(token = "expired"))
            fail("a bad token was accepted")
        } catch (error: GenealogyApiException) {
            assertEquals(401, error.statusCode)
        }
    }
}
