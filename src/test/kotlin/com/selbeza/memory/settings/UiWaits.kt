package com.selbeza.memory.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.selbeza.memory.awaitCondition

/** Scrolls the screen's list to the node showing [text] (lazy lists compose only what is visible). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrolledTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))
    return onNodeWithText(text, substring = substring)
}

/** Waits for [text] to show in the list, scrolling to it once it is there. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = awaitCondition("\"$text\" showing") {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() ||
        runCatching { scrolledTo(text, substring) }.isSuccess
}
