package com.selbeza.memory.data

import android.content.Context

/**
 * Strings kept in the app's private SharedPreferences file [name], so they survive a restart.
 */
class SecureStringStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
