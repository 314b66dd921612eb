/*
 * Maps a list index to its element's computed key.
 */
package com.selbeza.memory.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
