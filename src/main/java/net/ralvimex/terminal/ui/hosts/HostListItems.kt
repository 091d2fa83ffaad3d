/*
 * Draws the rows of the host list: the quick-connect row, one row per open session, and one row
 * per saved host with edit and delete buttons and a confirmation dialog. Each click handler is
 * made by a call that takes the row's session or host together with the SessionManager or a
 * navigation callback. The delete dialog's visibility lives in a MutableState kept per row.
 */
package net.ralvimex.terminal.ui.hosts

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

/**
 * A LazyItemScope extension, so it can be placed inside a LazyColumn item; it hands all its
 * arguments to QuickConnectField.
 */
@Composable
internal fun LazyItemScope.QuickConnectItem(
    quickConnectText: MutableState<String>,
    scope: CoroutineScope,
    db: AppDatabase,
    sessionManager: SessionManager,
    onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) {
    QuickConnectField(quickConnectText, scope, db, sessionManager, onNavigateToTerminal)
}

@Composable
internal fun SessionListItem(
    session: SSHSessionInfo,
    sessionManager: SessionManager,
    onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) {
    // Reading errorMessage.value and state.value here makes the row recompose when either changes.
    // An error, when set, replaces the status text.
    ListItem(
        headlineContent = { Text(session.displayName) },
        supportingContent = { Text(session.errorMessage.value ?: session.state.value.statusText) },
        trailingContent = {
            IconButton(onClick = CloseSessionAction(sessionManager, session)) {
                Icon(Icons.Default.Close, contentDescription = "Close session")
            }
        },
        modifier = Modifier.clickable(onClick = SwitchToSessionAction(sessionManager, session, onNavigateToTerminal)),
    )
}

@Composable
internal fun HostListItem(
    host: Host,
    onNavigateToHostEdit: (String?) -> Unit,
    sessionManager: SessionManager,
    onNavigateToTerminal: (SSHSessionInfo) -> Unit,
    scope: CoroutineScope,
    context: Context,
    db: AppDatabase,
) {
    // Each host row keeps its own dialog flag, which starts false again when the row leaves
    // composition.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The second line shows user@hostname:port, for example root@server:2222.
    ListItem(
        headlineContent = { Text(host.displayLabel) },
        supportingContent = { Text("${host.username}@${host.hostname}:${host.port}") },
        trailingContent = {
            Row {
                // The content descriptions carry the host's label, so screen readers tell each
                // row's buttons apart.
                IconButton(onClick = EditHostAction(onNavigateToHostEdit, host)) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit ${host.displayLabel}")
                }
                IconButton(onClick = ShowDeleteDialogAction(showDeleteDialog)) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete ${host.displayLabel}")
                }
            }
        },
        modifier = Modifier.clickable(onClick = ConnectAndOpenAction(sessionManager, host, onNavigateToTerminal)),
    )
    // The dialog shows while readDeleteConfirmHost reports true for this row's flag.
    if (HostListContent.readDeleteConfirmHost(showDeleteDialog)) {
        // Dismissing outside the dialog and pressing Cancel both act on the same flag. The confirm
        // button gets the scope, context and database for the deletion.
        AlertDialog(
            onDismissRequest = DismissDeleteDialogAction(showDeleteDialog),
            title = { Text("Delete host") },
            text = { Text("Delete ${host.displayLabel} and its stored credentials?") },
            confirmButton = { DeleteHostButton(scope, showDeleteDialog, context, host, db) },
            dismissButton = { TextButton(onClick = CancelDeleteDialogAction(showDeleteDialog)) { Text("Cancel") } },
        )
    }
}
