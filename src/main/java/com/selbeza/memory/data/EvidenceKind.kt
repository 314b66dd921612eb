/*
 * Lists the five kinds of memory evidence, each paired with a Chinese label string.
 */
package com.selbeza.memory.data

enum class EvidenceKind(val label: String) {
    PHOTO("照片"),
    VOICE("声音"),
    STORY("往事"),
    RELATION("关系"),
    VIDEO("影像"),
}
