package net.ralvimex.terminal

import android.app.Application
import net.ralvimex.terminal.service.SessionManager

/**
 * Holds the one SessionManager that the screens and KeepAliveService share.
 */
class TerminalApp : Application() {
    val sessionManager: SessionManager by lazy { SessionManager(this) }
}
