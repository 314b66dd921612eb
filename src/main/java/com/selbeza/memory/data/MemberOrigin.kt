/*
 * Marks where a MemoriamPerson came from, each value carrying a Chinese label.
 */
package com.selbeza.memory.data

enum class MemberOrigin(val label: String) {
    CREATED("本机创建"),
    GENEALOGY("家谱导入"),
    DEMO("示例档案"),
}
