/*
 * Checks LoginScreen end to end. The login callback runs loginSession on the IO dispatcher against
 * a GenealogyStandInServer with one account, wrapping failures in a Result so the screen can show
 * the server's error. onLoggedIn collects sessions, which lets the test confirm that none arrives
 * after a wrong password and exactly one arrives after the right one.
 */
package com.selbeza.memory.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selbeza.memory.awaitCondition
import com.selbeza.memory.domain.GenealogyApiClient
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.loginSession
import com.selbeza.memory.runConfinedComposeUiTest
import com.selbeza.memory.standin.GenealogyStandInServer
import com.selbeza.memory.ui.screens.LoginScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login form against the genealogy stand-in, through the app's GenealogyApiClient and loginSession. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * lazy defers starting the server until first use, which comes after the TemporaryFolder rule
     * has created its root.
     */
    private val server by lazy { GenealogyStandInServer(folder.root, 0, listOf("lin:pw123")).start() }

    @After
    fun stop() = server.stop()

    @Test
    fun loginNeedsNameAndPasswordShowsTheServersErrorThenOpens() = runConfinedComposeUiTest {
        val loggedIn = mutableListOf<GenealogySession>()
        setContent {
            LoginScreen(
                onLogin = { url, user, password ->
                    withContext(Dispatchers.IO) { runCatching { loginSession(GenealogyApiClient(), url, user, password) } }
                },
                onLoggedIn = { loggedIn += it },
                notice = "家谱登录已过期，请退出账号后重新登录。",
            )
        }
        // The notice passed in shows before any input.
        onNodeWithText("家谱登录已过期，请退出账号后重新登录。").assertExists()
        val fields = onAllNodes(hasSetTextAction())
        // The URL has a path and surrounding spaces. The resulting session keeps the path but
        // drops the spaces.
        fields[0].performTextInput("  ${server.baseUrl}/jiapu ")
        // The button stays disabled until all three fields are filled.
        onNodeWithText("登录家谱").assertIsNotEnabled()
        fields[1].performTextInput("lin")
        onNodeWithText("登录家谱").assertIsNotEnabled()
        fields[2].performTextInput("wrong")
        onNodeWithText("登录家谱").assertIsEnabled().performClick()
        awaitText("用户名或密码错误")
        assertEquals(emptyList<GenealogySession>(), loggedIn)

        // Replacement is used because typed input would append to the wrong password.
        fields[2].performTextReplacement("pw123")
        onNodeWithText("登录家谱").performClick()
        awaitCondition("the login") { loggedIn.isNotEmpty() }
        assertEquals("lin", loggedIn.single().username)
        assertEquals(server.baseUrl + "/jiapu", loggedIn.single().baseUrl)
        // After a successful login, the earlier error message is gone.
        assertEquals(0, onAllNodesWithText("用户名或密码错误").fetchSemanticsNodes().size)
    }
}
