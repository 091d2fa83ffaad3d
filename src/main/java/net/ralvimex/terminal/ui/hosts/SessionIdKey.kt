/*
 * A singleton function mapping each session to its id, usable as an item key.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.service.SSHSessionInfo

internal object SessionIdKey : (SSHSessionInfo) -> Any {
    override operator fun invoke(session: SSHSessionInfo): Any = session.id
}
