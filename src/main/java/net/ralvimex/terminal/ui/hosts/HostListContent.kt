package net.ralvimex.terminal.ui.hosts

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

/**
 * Builds the lazy list body in a fixed order: quick connect, then open sessions, then saved hosts.
 */
internal class HostListContent(
    private val sessionManager: SessionManager,
    private val quickConnectTextState: MutableState<String>,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val onNavigateToTerminal: (SSHSessionInfo) -> Unit,
    private val hostsState: State<List<Host>>,
    private val onNavigateToHostEdit: (String?) -> Unit,
    private val context: Context,
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        listScope: LazyListScope,
    ): Unit {
        val sessionManager = sessionManager
        val quickConnectTextState = quickConnectTextState
        val scope = scope
        val db = db
        val onNavigateToTerminal = onNavigateToTerminal
        listScope.item {
            QuickConnectItem(quickConnectTextState, scope, db, sessionManager, onNavigateToTerminal)
        }
        val manager = sessionManager
        // Active sessions are only listed while at least one is open
        if (!manager.sessions.isEmpty()) {
            listScope.item(content = HostListSections.sessionsHeader)
            // Snapshot the sessions so the item count, key lookup and item content all index the
            // same list.
            val list = manager.sessions.toList()
            val sessionItemManager = manager
            val sessionNavigate = onNavigateToTerminal
            val count = list.size
            // Lazy list keys must be unique across the whole list, including the host keys added
            // below.
            val keyFactory = { index: Int -> list[index].id }
            // Every item gets a null content type, so none are grouped by type.
            val contentType = { _: Int -> null }
            listScope.items(count, keyFactory, contentType) { index ->
                SessionListItem(list[index], sessionItemManager, sessionNavigate)
            }
            listScope.item(content = HostListSections.sessionsFooter)
        }
        val onNavigateToHostEdit = onNavigateToHostEdit
        val hostItemManager = manager
        val hostNavigate = onNavigateToTerminal
        val hostScope = scope
        val context = context
        val hostDb = db
        listScope.item(content = HostListSections.hostsHeader)
        // With no hosts, the placeholder follows the header, and the items call below adds
        // nothing.
        if (hostsState.value.isEmpty()) {
            listScope.item(content = HostListSections.emptyHosts)
        }
        val hosts = hostsState.value
        val hostKeyFactory = { index: Int -> hosts[index].id }
        listScope.items(
            hosts.size,
            hostKeyFactory,
            { _: Int -> null },
        ) { index ->
            HostListItem(hosts[index], onNavigateToHostEdit, hostItemManager, hostNavigate, hostScope, context, hostDb)
        }
        return Unit
    }

    companion object {
        /**
         * Reads the flag that shows the delete confirmation dialog.
         */
        internal fun readDeleteConfirmHost(showDeleteDialog: MutableState<Boolean>): Boolean {
            val hostListContent = showDeleteDialog
            return hostListContent.value
        }

        /**
         * Sets the same delete confirmation flag.
         */
        internal fun writeDeleteConfirmHost(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
            val hostListContent = showDeleteDialog
            hostListContent.value = value
        }
    }
}
