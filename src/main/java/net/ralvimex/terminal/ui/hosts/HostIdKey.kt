/*
 * A singleton function mapping each host to its id, usable as an item key.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.data.Host

internal object HostIdKey : (Host) -> Any {
    override operator fun invoke(host: Host): Any = host.id
}
