/*
 * Turns a list index into a key by passing the index and its item to the supplied key function.
 */
package com.selbeza.memory.ui.screens

internal class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
