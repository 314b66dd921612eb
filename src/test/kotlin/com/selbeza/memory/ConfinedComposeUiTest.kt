package com.selbeza.memory

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.selbeza.memory.runConfinedComposeUiTest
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
