package net.ralvimex.terminal.service

import android.util.Log

/**
 * Writes the app's diagnostics to Android's log.
 */
object RemoteLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
