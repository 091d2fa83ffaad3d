/*
 * Stores terminal preferences in a private SharedPreferences file. Each property reads its key on
 * every get, falling back to a fixed default, and writes with apply on every set. Values are never
 * cached in fields, so a read made right after a set returns the new value, because apply updates
 * the in-memory copy at once and writes to disk later. The companion hands out one shared instance
 * built from the application context.
 */
package net.ralvimex.terminal.ui.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * A lightweight store for user preferences using SharedPreferences.
 * Reads are synchronous.
 */
class TerminalSettings(context: Context) {

    /**
     * Every instance opens the same named file, so the instance returned by getInstance reads and
     * writes the same keys as any other.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("terminal_settings", Context.MODE_PRIVATE)

    // ── Font & Appearance ────────────────────────────────────────────────
    // Default font size is 13.
    var fontSize: Float
        get() = prefs.getFloat("fontSize", 13f)
        set(v) { prefs.edit().putFloat("fontSize", v).apply() }

    /**
     * The elvis fallback covers the nullable return type of getString, so callers always get a
     * non-null string.
     */
    var fontWeight: String
        get() = prefs.getString("fontWeight", "regular") ?: "regular"
        set(v) { prefs.edit().putString("fontWeight", v).apply() }

    /**
     * The setter accepts any string without checking it, so an unknown scheme name is stored as it
     * is.
     */
    var colorScheme: String
        get() = prefs.getString("colorScheme", "default") ?: "default"
        set(v) { prefs.edit().putString("colorScheme", v).apply() }

    // ── Session ──────────────────────────────────────────────────────────
    var keepAliveInterval: Int
        get() = prefs.getInt("keepAliveInterval", 15)
        set(v) { prefs.edit().putInt("keepAliveInterval", v).apply() }

    // ── Input ────────────────────────────────────────────────────────────
    var hapticFeedback: Boolean
        get() = prefs.getBoolean("hapticFeedback", true)
        set(v) { prefs.edit().putBoolean("hapticFeedback", v).apply() }

    /**
     * Defaults to true, so a fresh install shows the accessory bar.
     */
    var showKeyboardAccessory: Boolean
        get() = prefs.getBoolean("showKeyboardAccessory", true)
        set(v) { prefs.edit().putBoolean("showKeyboardAccessory", v).apply() }

    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keepScreenOn", true)
        set(v) { prefs.edit().putBoolean("keepScreenOn", v).apply() }

    companion object {
        // Singleton bound to the application context
        @Volatile private var INSTANCE: TerminalSettings? = null

        fun getInstance(context: Context): TerminalSettings =
            INSTANCE ?: synchronized(this) {
                // The check is repeated inside the lock so that two threads racing past the first
                // check still create only one instance; using applicationContext keeps an Activity
                // from being held.
                INSTANCE ?: TerminalSettings(context.applicationContext).also { INSTANCE = it }
            }
    }
}
