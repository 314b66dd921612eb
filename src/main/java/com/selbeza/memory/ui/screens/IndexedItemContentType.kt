/*
 * Returns null as the content type for every index, after reading the item so out-of-range indexes
 * still throw.
 */
package com.selbeza.memory.ui.screens

internal class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
