/*
 * Draws the quick-connect field's trailing button only while its text is not blank. A click runs
 * the same steps as the keyboard action: it stores the parsed host on IO, then connects, clears
 * the text and navigates on the main thread.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

internal class QuickConnectTrailingIcon(
    private val quickConnectText: MutableState<String>,
    private val scope: CoroutineScope,
    private val db: AppDatabase,
    private val sessionManager: SessionManager,
    private val onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The connect button is only shown while there is text to connect to
        if (quickConnectText.value.isNotBlank()) {
            IconButton(
                onClick = {
                    val host = parseQuickConnect(quickConnectText.value)
                    scope.launch(Dispatchers.IO) {
                        db.hostDao().insertHost(host)
                        // This child of the IO coroutine runs only after insertHost returns, so
                        // the host is stored before the connection starts.
                        launch(Dispatchers.Main) {
                            sessionManager.connect(host)
                            // Clearing the text also removes this button at the next
                            // recomposition.
                            quickConnectText.value = ""
                            val session = sessionManager.sessions.lastOrNull()
                            if (session != null) {
                                onNavigateToTerminal(session)
                            }
                        }
                    }
                },
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                )
            }
        }
    }
}
