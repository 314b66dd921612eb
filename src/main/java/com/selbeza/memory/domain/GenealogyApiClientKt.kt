package com.selbeza.memory.domain

import org.json.JSONArray

/**
 * Keeps list order; an empty list gives an empty array.
 */
internal fun List<String>.toJsonArray(): JSONArray = JSONArray().also { array ->
    forEach { value -> array.put(value) }
}
