/*
 * Ties one Host to its own SSH connection and terminal emulator, and keeps the connection state as
 * Compose state.
 */
package net.ralvimex.terminal.service

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.UUID
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.terminal.TerminalEmulator

/**
 * One open session: its own SSH connection and terminal emulator, with its state as Compose state.
 */
class SSHSessionInfo(val host: Host, knownHostsFile: File) {
    /**
     * Made fresh for each session, so two sessions to one host get different ids.
     */
    val id: String = UUID.randomUUID().toString()
    val sshService = SSHService(knownHostsFile)
    val terminalEmulator = TerminalEmulator()
    /**
     * Starts as CONNECTING; composables that read value recompose when it changes.
     */
    val state: MutableState<SessionState> = mutableStateOf(SessionState.CONNECTING)
    val errorMessage: MutableState<String?> = mutableStateOf(null)

    val displayName: String get() = host.displayLabel

    fun sendData(data: ByteArray) = sshService.sendBytes(data)

    fun resize(cols: Int, rows: Int) = sshService.resize(cols, rows)
}
