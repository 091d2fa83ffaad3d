/*
 * Keeps a Compose-observable list of SSH sessions and the id of the selected one. connect creates
 * a session, routes its SSH output into its terminal emulator and mirrors SSH connection state
 * into the session's state. It then adds and selects the session before authenticating on a
 * main-thread coroutine, using the host's stored password or private key. A failed result or
 * thrown exception marks the session FAILED with a message, while success records the
 * last-connected time on the IO dispatcher. Each SSH state callback, closeSession and
 * disconnectAll recount connected sessions to start or stop the foreground keep-alive service.
 */
package net.ralvimex.terminal.service

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.security.CredentialManager

class SessionManager(private val context: Context) {
    
    /**
     * Kept in insertion order, which closeSession relies on to pick the most recently opened
     * remaining session.
     */
    val sessions: SnapshotStateList<SSHSessionInfo> = mutableStateListOf<SSHSessionInfo>()
    /**
     * Null means nothing is selected, and getActiveSession also returns null when the id matches
     * no listed session.
     */
    var activeSessionId: MutableState<String?> = mutableStateOf<String?>(null)
    
    private val credentialManager = CredentialManager(context)
    private val scope = CoroutineScope(Dispatchers.Main)
    
    fun getActiveSession(): SSHSessionInfo? {
        return sessions.find { it.id == activeSessionId.value }
    }
    
    /**
     * Only CONNECTED counts as active, so sessions still connecting or authenticating are left
     * out.
     */
    fun getActiveSessions() = sessions.filter { it.state.value.isActive }
    
    /**
     * The session is listed and selected before authentication starts, so the UI can show it while
     * it is CONNECTING.
     */
    fun connect(host: Host, cols: Int = 80, rows: Int = 24) {
        val session = SSHSessionInfo(host, File(context.filesDir, "known_hosts"))
        
        // Wire up SSH output to terminal emulator
        session.sshService.onDataReceived = { data ->
            session.terminalEmulator.process(data)
        }
        
        // Wire up state changes
        session.sshService.onStateChanged = { sshState ->
            session.state.value = when (sshState) {
                // As an expression over an enum this when must be exhaustive, so each new SSH
                // connection state needs a branch here.
                SSHService.ConnectionState.DISCONNECTED -> SessionState.DISCONNECTED
                SSHService.ConnectionState.CONNECTING -> SessionState.CONNECTING
                SSHService.ConnectionState.AUTHENTICATING -> SessionState.AUTHENTICATING
                SSHService.ConnectionState.CONNECTED -> SessionState.CONNECTED
                SSHService.ConnectionState.FAILED -> SessionState.FAILED
            }
            RemoteLogger.log("Session", "State: ${session.state.value}")
            updateKeepAliveService()
        }
        
        sessions.add(session)
        activeSessionId.value = session.id
        
        RemoteLogger.log("Session", "New session ${session.id.take(8)} for ${host.displayLabel}")
        
        // Connect based on auth method
        scope.launch {
            // Failure can arrive two ways, as a failed Result or as a thrown exception, and both
            // end in FAILED with an error message.
            try {
                val result = when (host.auth) {
                    AuthMethod.PASSWORD -> {
                        val password = credentialManager.getPassword(host.credentialKey)
                        session.sshService.connectWithPassword(
                            hostname = host.hostname,
                            port = host.port,
                            username = host.username,
                            password = password ?: "",
                            cols = cols,
                            rows = rows
                        )
                    }
                    AuthMethod.KEY -> {
                        val privateKey = credentialManager.getPrivateKey(host.credentialKey)
                        session.sshService.connectWithKey(
                            hostname = host.hostname,
                            port = host.port,
                            username = host.username,
                            privateKeyData = privateKey ?: "",
                            cols = cols,
                            rows = rows
                        )
                    }
                }
                
                if (result.isFailure) {
                    session.state.value = SessionState.FAILED
                    // Falls back to a fixed text when the exception is missing or has no message.
                    session.errorMessage.value = result.exceptionOrNull()?.message ?: "Connection failed"
                } else {
                    // Update last connected time
                    scope.launch(Dispatchers.IO) {
                        // Runs as a separate child coroutine on the IO dispatcher, so the database
                        // write stays off the main thread.
                        val db = AppDatabase.getDatabase(context)
                        db.hostDao().updateLastConnected(host.id, System.currentTimeMillis())
                    }
                }
            } catch (e: Exception) {
                session.state.value = SessionState.FAILED
                session.errorMessage.value = e.message ?: "Connection failed"
            }
        }
    }
    
    fun closeSession(session: SSHSessionInfo) {
        RemoteLogger.log("Session", "Closing session ${session.id.take(8)}")
        
        // The session is disconnected before it leaves the list, so the list never drops a session
        // that is still connected.
        session.sshService.disconnect()
        sessions.remove(session)
        
        // Switch to the last remaining session if the closed one was active
        if (activeSessionId.value == session.id) {
            // For example, closing the active B from [A, B, C] selects C, and closing the last
            // session leaves null.
            activeSessionId.value = sessions.lastOrNull()?.id
        }
        
        updateKeepAliveService()
    }
    
    fun disconnectAll() {
        // Every session is disconnected, whatever its state, before the list is cleared.
        sessions.forEach { it.sshService.disconnect() }
        sessions.clear()
        activeSessionId.value = null
        updateKeepAliveService()
    }
    
    fun switchTo(session: SSHSessionInfo) {
        activeSessionId.value = session.id
    }
    
    fun sendKeepAliveAll() {
        sessions.filter { it.state.value.isActive }.forEach { 
            it.sshService.sendKeepAlive() 
        }
    }
    
    private fun updateKeepAliveService() {
        // For example, two CONNECTED sessions send session_count 2, and each later recount resends
        // the current count to the service.
        val activeCount = sessions.count { it.state.value.isActive }
        if (activeCount > 0) {
            val intent = Intent(context, KeepAliveService::class.java).apply {
                putExtra("session_count", activeCount)
            }
            context.startForegroundService(intent)
        } else {
            // Once no session is CONNECTED, the service is stopped.
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }
}
