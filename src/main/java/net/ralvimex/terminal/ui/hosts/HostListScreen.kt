/*
 * Builds the start screen as a Scaffold over a LazyColumn whose items come from HostListContent.
 * It is fed the session manager, the quick-connect text, a coroutine scope, the database, the
 * observed host list and both navigation callbacks. Hosts arrive through the DAO's Flow, so the
 * list redraws after every write to the table. Shared composable labels and section items live in
 * two objects, and parseQuickConnect turns typed text into an unsaved Host.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.ralvimex.terminal.R
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

/**
 * The start screen: quick connect, the open sessions and the saved hosts, with a button that opens
 * the editor for a new host.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostListScreen(
    sessionManager: SessionManager,
    onNavigateToTerminal: (SSHSessionInfo) -> Unit,
    onNavigateToHostEdit: (String?) -> Unit,
) {
    val context = LocalContext.current
    val db = remember { AppDatabase.getDatabase(context) }
    // The Flow is remembered so recomposition does not subscribe to a new one, and the list is
    // empty until its first emission. hostsState itself, not its value, is passed on.
    val hostsState = remember { db.hostDao().getAllHosts() }.collectAsState(initial = emptyList())
    // Saveable, so the typed quick-connect text survives recreation.
    val quickConnectText = rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The add button's handler wraps onNavigateToHostEdit in NavigateToHostEdit and is remembered
    // once, keeping the first callback.
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) },
        floatingActionButton = {
            FloatingActionButton(onClick = remember { NavigateToHostEdit(onNavigateToHostEdit) }) {
                Icon(Icons.Default.Add, contentDescription = "Add host")
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            content = HostListContent(sessionManager, quickConnectText, scope, db, onNavigateToTerminal, hostsState, onNavigateToHostEdit, context),
        )
    }
}

/**
 * Composable lambdas kept as single instances for reuse. deleteButtonLabel has a RowScope receiver
 * to fit a button's content slot.
 */
internal object HostListLabels {
    val quickConnectLabel: @Composable () -> Unit = { Text("Quick connect") }
    val quickConnectPlaceholder: @Composable () -> Unit = { Text("user@host:port") }
    val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete", color = MaterialTheme.colorScheme.error) }
}

/**
 * Item contents with a LazyItemScope receiver, matching what LazyColumn's item() takes.
 */
internal object HostListSections {
    val sessionsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Open sessions") }
    val sessionsFooter: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
    val hostsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Saved hosts") }
    val emptyHosts: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No saved hosts yet. Tap + to add one.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Parses `user@host:port` (port optional, 22 by default) into a new password host.
 */
fun parseQuickConnect(text: String): Host {
    // "root@server:2222" gives user root, host server and port 2222. "server" gives an empty
    // username, host server and port 22, because substringAfter returns the whole text when '@' is
    // missing.
    val trimmed = text.trim()
    val hostAndPort = trimmed.substringAfter('@')
    // The label is the whole trimmed text. A missing or non-numeric port, as in "root@server:" or
    // "root@server:ssh", becomes 22, and each call makes a new id.
    return Host(
        label = trimmed,
        hostname = hostAndPort.substringBefore(':'),
        port = hostAndPort.substringAfter(':', "").toIntOrNull() ?: 22,
        username = trimmed.substringBefore('@', ""),
        authMethod = AuthMethod.PASSWORD.name,
    )
}
