/*
 * A no-argument callback bound to one session; invoking it passes that session to the manager's
 * closeSession.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

internal class CloseSessionAction(
    private val sessionManager: SessionManager,
    private val session: SSHSessionInfo,
) : () -> Unit {
    override operator fun invoke() {
        sessionManager.closeSession(session)
    }
}
