/*
 * Renders a text button that hides the delete dialog and removes a host's stored credentials and
 * database row off the main thread.
 */
package net.ralvimex.terminal.ui.hosts

import android.content.Context

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.security.CredentialManager

@Composable
internal fun DeleteHostButton(
    scope: CoroutineScope,
    showDeleteDialog: MutableState<Boolean>,
    context: Context,
    host: Host,
    db: AppDatabase,
) {
    TextButton(
        onClick = {
            showDeleteDialog.value = false
            scope.launch(Dispatchers.IO) {
                // Credentials are removed first; if this call throws, the coroutine stops and the
                // host row stays in the database.
                CredentialManager(context).deleteCredentials(host.credentialKey)
                db.hostDao().deleteHost(host)
            }
        },
        content = HostListLabels.deleteButtonLabel,
    )
}
