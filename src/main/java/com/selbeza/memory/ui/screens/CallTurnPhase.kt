/*
 * Lists the three phases a call turn can be in.
 */
package com.selbeza.memory.ui.screens

enum class CallTurnPhase {
    READY,
    RECORDING,
    PROCESSING,
}
