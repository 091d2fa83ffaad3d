package net.ralvimex.terminal.ui.hosts

/**
 * Zero-argument callback, so it can be handed straight to a click handler.
 */
internal class NavigateToHostEdit(
    private val onNavigateToHostEdit: (hostId: String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A null id opens the editor for a new host
        onNavigateToHostEdit(null)
    }
}
