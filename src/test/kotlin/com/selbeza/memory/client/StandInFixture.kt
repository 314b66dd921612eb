package com.selbeza.memory.client

import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.standin.GenealogyStandInServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** Starts the genealogy stand-in on a free port over a fresh data folder and logs in as its admin. */
abstract class StandInFixture(private val services: Set<String> = GenealogyStandInServer.ALL_SERVICES) {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var server: GenealogyStandInServer
    lateinit var session: GenealogySession
    val api = GenealogyApiClient()

    @Before
    fun startServer() {
        server = start()
        session = login("admin", "secret")
    }

    @After
    fun stopServer() = server.stop()

    fun start() = GenealogyStandInServer(folder.root, 0, USERS, services).start()

    fun login(username: String, password: String) = loginSession(api, server.baseUrl + "/", username, password)

    /** The demo genealogy's id and its member ids by name. */
    fun demo(): Pair<String, Map<String, String>> = kotlinx.coroutines.runBlocking {
        val genealogy = api.listGenealogies(session).first { it.isDemo }
        genealogy.id to api.genealogyMembers(session, genealogy.id).members.associate { it.name to it.id }
    }

    companion object {
        val USERS = listOf("admin:secret:admin", "kin:kin123")
    }
}
