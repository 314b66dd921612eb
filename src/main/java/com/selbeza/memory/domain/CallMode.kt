/*
 * Two call kinds, voice only or voice with video.
 */
package com.selbeza.memory.domain

enum class CallMode { VOICE, VIDEO }
