/*
 * Stores boolean flags in a private SharedPreferences file, writing each value through a small
 * editor helper and reading missing keys as false.
 */
package com.ralnoren.mp4.videomerge.data.source.local.setting

import android.content.Context
import android.content.SharedPreferences

class Cache(context: Context){

    private var MODE = Context.MODE_PRIVATE
    private val NAME = "trimmergevideo"
    private var instance: SharedPreferences = context.getSharedPreferences(NAME, MODE)

    /**
     * Runs the given edits on one editor and commits them with apply, which writes to disk
     * asynchronously.
     */
    private inline fun SharedPreferences.edit(operation: SharedPreferences.Editor.() -> Unit ) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        instance.edit { putBoolean(key, value) }
    }

    fun getBoolean(key: String): Boolean {
        return instance.getBoolean(key, false)
    }

    companion object {
        val DARK_MODE = "dark_mode"
        val SHOW_GUIDE = "show_guide"
    }
}
