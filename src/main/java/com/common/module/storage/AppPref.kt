/*
 * Wraps one SharedPreferences file named after the package; getValue and setValue pick the typed
 * getter or putter from a value's runtime type, and initialize must run before any getInstance
 * call.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's preferences, one instance for the process, set up by [initialize] in BaseApplication.
 */
class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    /** Reads [key] with the getter matching the type of [defaultValue]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, defaultValue: T): T = with(sharedPreferences) {
        // A null default falls to the else branch and reads a string; a key stored with another
        // type makes the typed getter throw ClassCastException.
        when (defaultValue) {
            is Boolean -> getBoolean(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Long -> getLong(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            else -> getString(key, defaultValue as String?)
        } as T
    }

    fun setValue(key: String, value: Any) {
        val editor = sharedPreferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply makes the value visible to getValue at once and writes the file in the background.
        editor.apply()
    }

    companion object {
        private lateinit var pref: AppPref

        fun getInstance(): AppPref = pref

        fun initialize(context: Context) {
            pref = AppPref(context.applicationContext)
        }
    }
}
