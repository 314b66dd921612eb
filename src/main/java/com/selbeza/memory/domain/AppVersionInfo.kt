/*
 * Carries availability, latest version name and code and a download URL; hash, size, notes and
 * force flag may be omitted.
 */
package com.selbeza.memory.domain

data class AppVersionInfo(
    val available: Boolean,
    val latestVersionName: String,
    val latestVersionCode: Int,
    val downloadUrl: String,
    val sha256: String = "",
    val size: Long = 0,
    val releaseNotes: String = "",
    val forceUpdate: Boolean = false,
)
