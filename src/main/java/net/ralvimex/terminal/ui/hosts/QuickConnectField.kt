/*
 * Draws a single-line monospace text field, as an item of a lazy list, for typing a quick-connect
 * target. Its text lives in a MutableState owned by the caller, so the field, the trailing icon
 * and the Go key all read the same value. The scope, database, session manager and navigation
 * callback are only passed through to the trailing-icon and Go-key helpers, which decide what
 * happens with the text.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager

@Composable
fun LazyItemScope.QuickConnectField(
    quickConnectText: MutableState<String>,
    scope: CoroutineScope,
    db: AppDatabase,
    sessionManager: SessionManager,
    onNavigateToTerminal: (SSHSessionInfo) -> Unit,
) {
    OutlinedTextField(
        value = quickConnectText.value,
        onValueChange = remember { QuickConnectTextChanged(quickConnectText) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
        label = HostListLabels.quickConnectLabel,
        placeholder = HostListLabels.quickConnectPlaceholder,
        trailingIcon = { QuickConnectTrailingIcon(
            quickConnectText = quickConnectText,
            scope = scope,
            db = db,
            sessionManager = sessionManager,
            onNavigateToTerminal = onNavigateToTerminal,
        )() },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Go,
        ),
        keyboardActions = KeyboardActions(
            onGo = QuickConnectGoAction(
                scope = scope,
                quickConnectText = quickConnectText,
                db = db,
                sessionManager = sessionManager,
                onNavigateToTerminal = onNavigateToTerminal,
            ),
        ),
    )
}
