package net.ralvimex.terminal.ui.navigation

/**
 * Route constants. Use these functions instead of hardcoding strings.
 */
object Routes {
    const val HOST_LIST  = "hosts"
    const val HOST_EDIT  = "host_edit?hostId={hostId}"  // hostId optional
    const val TERMINAL   = "terminal/{sessionId}"

    /**
     * Null drops the query entirely rather than sending the literal text "null" as hostId.
     */
    fun hostEdit(hostId: String? = null) =
        if (hostId != null) "host_edit?hostId=$hostId" else "host_edit"

    fun terminal(sessionId: String) = "terminal/$sessionId"
}
