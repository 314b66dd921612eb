package com.selbeza.memory.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode

/** Scrolls the screen's list to the node showing [text] (lazy lists compose only what is visible). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrolledTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))
    return onNodeWithText(text, substring = substring)
}

/** Waits for a reply from a stand-in server to show [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
