package com.selbeza.memory.ui.screens

// Default content type for lazy list items: none.
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument: every value, null included, maps to null.
     */
    override fun invoke(value: Any?): Any? = null
}
