/*
 * A no-argument callback that hands one host's id to the edit-navigation callback, which also
 * accepts null.
 */
package net.ralvimex.terminal.ui.hosts

import net.ralvimex.terminal.data.Host

internal class EditHostAction(
    private val onNavigateToHostEdit: (String?) -> Unit,
    private val host: Host,
) : () -> Unit {
    override operator fun invoke() {
        onNavigateToHostEdit(host.id)
    }
}
