/*
 * Simulates voice cloning locally: a blank sample URI yields a failed Result; otherwise, after 1.4
 * s, it returns a random demo-voice id.
 */
package com.selbeza.memory.domain

import java.util.UUID

import kotlinx.coroutines.delay

class LocalDemoVoiceCloneProvider : VoiceCloneProvider {
    override suspend fun createVoiceProfile(sampleUri: String, authorizationId: String): Result<String> = runCatching {
        require(sampleUri.isNotBlank()) { "请先上传或录制声音样本" }
        delay(1400)
        "demo-voice-${UUID.randomUUID()}"
    }
}
