package app.utils.logging

import android.util.Log

/** Writes ad and app events to the system log. */
object AdEventLogger {

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * Written at info level with name as the log tag, unlike log's debug level.
     */
    fun logEvent(name: String, value: String) {
        Log.i(name, value)
    }
}
