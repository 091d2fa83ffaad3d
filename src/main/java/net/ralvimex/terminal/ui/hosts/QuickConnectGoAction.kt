/*
 * Handles the keyboard action of the quick-connect field. Blank text does nothing. Otherwise the
 * text is parsed into a host, and the host is stored through the host DAO on an IO coroutine.
 * Then, on the main thread, the host is connected, the field is cleared and the last session is
 * passed to the terminal callback.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

internal class QuickConnectGoAction(
    private val scope: CoroutineScope,
    private val quickConnectText: MutableState<String>,
    private val db: AppDatabase,
    private val sessionManager: SessionManager,
    private val onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(
        actionScope: KeyboardActionScope,
    ) {
        if (quickConnectText.value.isNotBlank()) {
            val host = parseQuickConnect(quickConnectText.value)
            // Save the host off the main thread, then connect and open the newest session on the main thread
            scope.launch(Dispatchers.IO) {
                db.hostDao().insertHost(host)
                // This launch is a child of the IO coroutine, so it starts only after insertHost
                // has returned.
                launch(Dispatchers.Main) {
                    sessionManager.connect(host)
                    quickConnectText.value = ""
                    val session = sessionManager.sessions.lastOrNull()
                    // There is no navigation when sessions is empty.
                    if (session != null) {
                        onNavigateToTerminal(session)
                    }
                }
            }
        }
    }
}
