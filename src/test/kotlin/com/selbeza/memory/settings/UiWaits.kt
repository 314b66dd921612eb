package com.selbeza.memory.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode

/** Scrolls the screen's list to the node showing [text] (lazy lists compose only what is visible). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrolledTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))
    return onNodeWithText(text, substring = substring)
}

/** Waits (in real time: the stand-in servers answer on their own threads) for [text] to show in the list. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) {
    val end = System.currentTimeMillis() + 10_000
    while (onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < end) { "\"$text\" never showed:\n" + onRoot().printToString(Int.MAX_VALUE) }
        runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring)) }
        Thread.sleep(50)
    }
}
