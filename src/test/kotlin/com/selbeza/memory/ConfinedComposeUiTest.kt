package com.selbeza.memory

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.unit.Density
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * runComposeUiTest whose coroutines wait for the test clock. The harness's default dispatcher is unconfined: a screen's
 * load would resume on the client's IO thread and write its state while the composition runs, and a lazy list could then
 * keep a stale item.
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
fun runConfinedComposeUiTest(width: Int = 1024, height: Int = 768, block: ComposeUiTest.() -> Unit) {
    SkikoComposeUiTest(width, height, EmptyCoroutineContext, Density(1f), null, StandardTestDispatcher()).runTest { block() }
}

/**
 * Moves the clock a frame at a time until [condition] holds, and fails after [timeoutMillis] of wall-clock time: this
 * Compose version's waitUntil never gives up. The stand-in servers answer on their own threads meanwhile.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitCondition(description: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Waited $timeoutMillis ms for $description:\n" + onRoot().printToString(Int.MAX_VALUE) }
        runOnUiThread { mainClock.advanceTimeByFrame() }
        Thread.sleep(10)
    }
}
