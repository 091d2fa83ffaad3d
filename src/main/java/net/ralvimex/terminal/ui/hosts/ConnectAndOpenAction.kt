/*
 * A no-argument callback that asks the manager to connect to one host, then navigates to the
 * manager's last session.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

internal class ConnectAndOpenAction(
    private val sessionManager: SessionManager,
    private val host: Host,
    private val onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        sessionManager.connect(host)
        // Navigate to the newly created session
        val newSession = sessionManager.sessions.lastOrNull()
        if (newSession != null) {
            onNavigateToTerminal(newSession)
        }
    }
}
