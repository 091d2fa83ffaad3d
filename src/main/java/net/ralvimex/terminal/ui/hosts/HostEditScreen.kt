/*
 * Loads, edits and saves one host. A LaunchedEffect keyed on hostId fills the form from the stored
 * host and its stored secret. save() validates the fields and builds a Host, then on an IO thread
 * writes the row and the secret before calling onDone on the main thread. The secret field holds
 * either a password or a private key, by the chosen auth method, and is stored under the host's
 * credential key.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.security.CredentialManager

/**
 * The host editor: a null hostId opens a new host, any other loads that host. Save stores the host
 * and its password or private key, then calls onDone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HostEditScreen(hostId: String?, onDone: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.getDatabase(context) }
    val credentials = remember { CredentialManager(context) }
    val scope = rememberCoroutineScope()
    // The loaded host, null for a new one. save() copies it, so id, createdAt, lastConnected and
    // colorTag are kept through an edit.
    var existing by remember { mutableStateOf<Host?>(null) }
    // Form fields are saveable, so typed text survives Activity recreation. port stays text until
    // save() parses it.
    var label by rememberSaveable { mutableStateOf("") }
    var hostname by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("22") }
    var username by rememberSaveable { mutableStateOf("") }
    var auth by rememberSaveable { mutableStateOf(AuthMethod.PASSWORD) }
    var secret by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(hostId) {
        // A null hostId, or an id with no row, returns early and leaves the empty new-host form.
        val host = hostId?.let { db.hostDao().getHostById(it) } ?: return@LaunchedEffect
        existing = host
        label = host.label
        hostname = host.hostname
        port = host.port.toString()
        username = host.username
        auth = host.auth
        // The secret is read off the main thread according to the stored auth method; if nothing
        // is stored, the field is empty.
        secret = withContext(Dispatchers.IO) {
            if (host.auth == AuthMethod.KEY) credentials.getPrivateKey(host.credentialKey) else credentials.getPassword(host.credentialKey)
        } ?: ""
    }

    fun save() {
        val portNumber = port.trim().toIntOrNull()
        // Checks run in order and only the first failure shows, so a blank hostname wins over a
        // bad port. " 2222 " is trimmed to 2222 and passes, while "0", "70000" and "22a" fail.
        error = when {
            hostname.isBlank() -> "Hostname is required"
            username.isBlank() -> "Username is required"
            portNumber == null || portNumber !in 1..65535 -> "Port must be a number from 1 to 65535"
            else -> null
        }
        // A null portNumber already sets error, but the compiler cannot see that through error, so
        // the extra test lets portNumber be used as an Int below.
        if (error != null || portNumber == null) return
        val edited = existing?.copy(label = label.trim(), hostname = hostname.trim(), port = portNumber, username = username.trim(), authMethod = auth.name)
        // A new host gets a fresh UUID and the current time as createdAt. A blank label is kept as
        // is, and displayLabel then falls back to user@hostname.
        val host = edited ?: Host(label = label.trim(), hostname = hostname.trim(), port = portNumber, username = username.trim(), authMethod = auth.name)
        // The row and the secret are written on IO, and onDone runs back on Main only after both
        // writes finish.
        scope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // An edit updates the row with the existing id; a new host is inserted.
                if (edited != null) db.hostDao().updateHost(host) else db.hostDao().insertHost(host)
                // Only the secret for the current auth method is written, and its text is stored
                // untrimmed.
                if (auth == AuthMethod.KEY) credentials.savePrivateKey(host.credentialKey, secret) else credentials.savePassword(host.credentialKey, secret)
            }
            onDone()
        }
    }

    // Back calls onDone without saving.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (hostId == null) "New host" else "Edit host") },
                navigationIcon = {
                    IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = { TextButton(onClick = ::save) { Text("Save") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
            OutlinedTextField(hostname, { hostname = it }, Modifier.fillMaxWidth(), label = { Text("Hostname") }, singleLine = true)
            OutlinedTextField(
                port, { port = it }, Modifier.fillMaxWidth(), label = { Text("Port") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username") }, singleLine = true)
            // Both chips edit the same secret, so switching method carries the typed text over to
            // the other field.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(auth == AuthMethod.PASSWORD, { auth = AuthMethod.PASSWORD }, { Text("Password") })
                FilterChip(auth == AuthMethod.KEY, { auth = AuthMethod.KEY }, { Text("Private key") })
            }
            // Password input is masked and single-line; the key field is multi-line for PEM text.
            if (auth == AuthMethod.PASSWORD) {
                OutlinedTextField(
                    secret, { secret = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            } else {
                OutlinedTextField(secret, { secret = it }, Modifier.fillMaxWidth(), label = { Text("Private key (PEM)") }, minLines = 4)
            }
            // Shows the message from the last failed save until a later save clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
