/*
 * Builds MainActivity under Robolectric, renders its composeContent in the confined harness and
 * expects the login text.
 */
package com.selbeza.memory

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheRootScreen() = runConfinedComposeUiTest {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! fails the test if setup() left composeContent null.
        setContent { activity.composeContent!!() }
        onNodeWithText("登录家谱").assertExists()
    }
}
