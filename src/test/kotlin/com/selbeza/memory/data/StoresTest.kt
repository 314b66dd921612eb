/*
 * Runs under Robolectric so the stores get a real application Context, and checks that
 * GenealogySessionStore and LlmConfigStore persist across fresh instances. Each test builds new
 * store objects over the same context, so a passing value was read back from storage rather than
 * held in memory. Raw writes through SecureStringStore under the stores' names set up partial and
 * legacy payloads directly.
 */
package com.selbeza.memory.data

import android.content.Context
import com.selbeza.memory.domain.GenealogySession
import com.selbeza.memory.domain.LlmMode
import com.selbeza.memory.domain.LlmPresets
import com.selbeza.memory.domain.LlmSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun signedInSessionSurvivesRestartUntilCleared() {
        val session = GenealogySession("https://genealogy.example/jiapu", "tok-1", 7, "lin", "林舟", "admin")
        GenealogySessionStore(context).save(session)

        assertEquals(session, GenealogySessionStore(context).load())

        GenealogySessionStore(context).clear()
        assertNull(GenealogySessionStore(context).load())
    }

    @Test
    fun partialSessionLoadsAsSignedOut() {
        // A blank token makes the stored session count as signed out.
        SecureStringStore(context, "nianxiang_genealogy").put("session", """{"baseUrl":"https://g.example","token":"","userId":3}""")
        assertNull(GenealogySessionStore(context).load())
    }

    @Test
    fun modelSettingsAreKeptPerUser() {
        val own = LlmSettings(LlmMode.USER, LlmPresets.deepSeek.copy(apiKey = "sk-a"))
        LlmConfigStore(context).save("1", own)
        LlmConfigStore(context).save("2", LlmSettings())

        assertEquals(own, LlmConfigStore(context).load("1"))
        assertEquals(LlmSettings(), LlmConfigStore(context).load("2"))
        // A user with nothing saved gets the default settings, and so does a user after
        // removeUser.
        assertEquals(LlmSettings(), LlmConfigStore(context).load("3"))

        LlmConfigStore(context).removeUser("1")
        assertEquals(LlmSettings(), LlmConfigStore(context).load("1"))
    }

    @Test
    fun legacyRootLayoutStillLoadsAndUnknownModeFallsBack() {
        val store = SecureStringStore(context, "nianxiang_llm")
        // This older layout keeps one settings object at the root instead of under users, and it
        // still loads for user 9.
        store.put("settings", """{"mode":"USER","userProvider":{"id":"qwen","name":"通义千问","baseUrl":"https://q.example/v1","model":"qwen-plus","apiKey":"k"}}""")
        val legacy = LlmConfigStore(context).load("9")
        assertEquals(LlmMode.USER, legacy.mode)
        assertEquals("qwen-plus", legacy.userProvider.model)

        // An unknown mode name yields the defaults instead of an error.
        store.put("settings", """{"users":{"9":{"mode":"USER_API"}}}""")
        assertEquals(LlmSettings(), LlmConfigStore(context).load("9"))
    }
}
