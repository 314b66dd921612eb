/*
 * Lists three authorization states, each carrying a fixed display label string.
 */
package com.selbeza.memory.data

enum class AuthorizationState(val label: String) {
    AUTHORIZED("已获授权"),
    FAMILY_CONFIRMING("亲属确认中"),
    DEMO("示例档案"),
}
