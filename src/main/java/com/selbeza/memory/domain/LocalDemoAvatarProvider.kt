/*
 * Simulates avatar creation locally: after 1.4 s it returns a random demo-avatar id.
 */
package com.selbeza.memory.domain

import java.util.UUID

import kotlinx.coroutines.delay

class LocalDemoAvatarProvider : AvatarGenerationProvider {
    override suspend fun createAvatar(photoUri: String, videoUri: String?, authorizationId: String): Result<String> = runCatching {
        // require throws inside runCatching, so a blank photo URI reaches the caller as a failed
        // Result, not an exception.
        require(photoUri.isNotBlank()) { "请先选择人物照片" }
        delay(1400)
        "demo-avatar-${UUID.randomUUID()}"
    }
}
