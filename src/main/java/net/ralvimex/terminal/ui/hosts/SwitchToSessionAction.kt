/*
 * A no-argument callback bound to one session that tells the manager to switch to it, then
 * navigates to it.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

internal class SwitchToSessionAction(
    private val sessionManager: SessionManager,
    private val session: SSHSessionInfo,
    private val onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // Switching runs first, so the manager is updated before the navigation callback fires.
        sessionManager.switchTo(session)
        onNavigateToTerminal(session)
    }
}
