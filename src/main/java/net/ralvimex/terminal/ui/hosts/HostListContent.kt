/*
 * Builds the host screen's lazy list: a quick-connect row first, then, only while sessions are
 * open, a header, one row per session and a footer, and finally a hosts header, an empty-state row
 * when there are no hosts, and one row per host. Session and host rows are keyed by their ids.
 * Both collections are read once per call, so the list reflects their contents at that moment.
 */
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
 * Implements (LazyListScope) -> Unit so an instance can be passed directly wherever a lazy list
 * expects its content lambda.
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
) : (LazyListScope) -> Unit {
    override fun invoke(
        listScope: LazyListScope,
    ) {
        listScope.item {
            QuickConnectItem(quickConnectTextState, scope, db, sessionManager, onNavigateToTerminal)
        }
        // Active sessions are only listed while at least one is open
        if (!sessionManager.sessions.isEmpty()) {
            listScope.item(content = HostListSections.sessionsHeader)
            // Copying to a list gives the key lambda and the row lambda the same snapshot that
            // supplied the count, so indexes stay in range.
            val list = sessionManager.sessions.toList()
            // Keying by session id lets rows keep their identity when sessions open or close.
            val keyFactory = { index: Int -> list[index].id }
            val contentType = { _: Int -> null }
            listScope.items(list.size, keyFactory, contentType) { index ->
                SessionListItem(list[index], sessionManager, onNavigateToTerminal)
            }
            listScope.item(content = HostListSections.sessionsFooter)
        }
        listScope.item(content = HostListSections.hostsHeader)
        if (hostsState.value.isEmpty()) {
            listScope.item(content = HostListSections.emptyHosts)
        }
        // The hosts list is captured once so the count, keys and rows all come from the same
        // value.
        val hosts = hostsState.value
        val hostKeyFactory = { index: Int -> hosts[index].id }
        listScope.items(
            hosts.size,
            hostKeyFactory,
            { _: Int -> null },
        ) { index ->
            HostListItem(hosts[index], onNavigateToHostEdit, sessionManager, onNavigateToTerminal, scope, context, db)
        }
    }

    companion object {
        /**
         * Reads the delete-confirmation flag, whose state the caller owns.
         */
        internal fun readDeleteConfirmHost(showDeleteDialog: MutableState<Boolean>): Boolean {
            return showDeleteDialog.value
        }

        internal fun writeDeleteConfirmHost(showDeleteDialog: MutableState<Boolean>, value: Boolean) {
            showDeleteDialog.value = value
        }
    }
}
