/*
 * Runs one interactive SSH shell at a time over JSch and connects it to callbacks. A connect call
 * builds a fresh JSch with the known-hosts check, opens the session, then a shell channel with an
 * xterm PTY. It stores the session, channel and streams in shared fields and starts a polling read
 * loop that hands output chunks to onDataReceived on the main dispatcher. While those fields are
 * set, send and sendBytes queue writes on a single-threaded dispatcher. disconnect cancels the
 * loop and nulls the fields, so later writes return early.
 */
package net.ralvimex.terminal.service

import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Host keys are checked against the OpenSSH known_hosts file [knownHostsFile]: a host's key is
 * recorded on its first connection, and a later key that differs is refused before any password or
 * key is sent.
 */
class SSHService(private val knownHostsFile: File) {
    /**
     * Set only after sess.connect succeeds; isConnected and the write guards read it, and
     * disconnect nulls it.
     */
    private var session: Session? = null
    private var channel: ChannelShell? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    /**
     * Handle of the read loop, so disconnect can cancel it before closing the channel.
     */
    private var readJob: Job? = null

    /**
     * SupervisorJob keeps one failing child, such as a write, from cancelling the read loop or
     * other work in this scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Writes run one at a time, in the order they were sent, so keystrokes reach the server in order.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Invoked on Dispatchers.Main; each array handed over is a fresh copy, so the receiver may
     * keep it.
     */
    var onDataReceived: ((ByteArray) -> Unit)? = null
    var onStateChanged: ((ConnectionState) -> Unit)? = null

    enum class ConnectionState {
        DISCONNECTED, CONNECTING, AUTHENTICATING, CONNECTED, FAILED
    }

    /**
     * Both must be up: a live session whose shell channel has closed reports false.
     */
    val isConnected: Boolean
        get() = session?.isConnected == true && channel?.isConnected == true

    /**
     * Last requested PTY size, written by connect and resize and applied once the channel is
     * connected.
     */
    private var terminalCols = 80
    private var terminalRows = 24
    /**
     * With no callback set at the time of the call, the state is dropped; the callback runs later
     * on Main, not before postState returns.
     */
    private fun postState(state: ConnectionState) {
        onStateChanged?.let { cb ->
            serviceScope.launch(Dispatchers.Main) { cb(state) }
        }
    }

    /**
     * Connect with password authentication
     */
    suspend fun connectWithPassword(
        hostname: String,
        port: Int,
        username: String,
        password: String,
        cols: Int = 80,
        rows: Int = 24
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Any failure in the steps below posts FAILED, clears partial state through disconnect and
        // comes back as Result.failure instead of being thrown.
        try {
            postState(ConnectionState.CONNECTING)
            RemoteLogger.log("SSH", "Connecting to $username@$hostname:$port (password)")
            terminalCols = cols
            terminalRows = rows

            // A new JSch per connect starts with no identities from earlier key logins.
            val jsch = JSch()
            trustKnownHosts(jsch)

            val sess = jsch.getSession(username, hostname, port).apply {
                setPassword(password)
                setConfig(Properties().apply {
                    // "yes" refuses any host the repository does not report as OK; the wrapper
                    // from trustKnownHosts turns unknown hosts into OK but leaves changed keys
                    // refused.
                    put("StrictHostKeyChecking", "yes")
                })
                setTimeout(15000)
                setServerAliveInterval(15000)
                setServerAliveCountMax(3)
            }

            postState(ConnectionState.AUTHENTICATING)
            // Host key check and password authentication both happen inside this call, with a 15 s
            // limit.
            sess.connect(15000)
            session = sess

            val ch = sess.openChannel("shell") as ChannelShell
            ch.apply {
                // Pixel size assumes 8×16 cells, e.g. 80×24 gives 640×384.
                setPtyType("xterm-256color", cols, rows, cols * 8, rows * 16)
                setAgentForwarding(false)
            }

            // Streams are fetched before ch.connect so output sent as soon as the shell starts has
            // somewhere to go.
            inputStream  = ch.inputStream
            outputStream = ch.outputStream

            ch.connect(10000)
            channel = ch
            // A resize while connecting found no channel yet, so the PTY takes the latest size now.
            ch.setPtySize(terminalCols, terminalRows, terminalCols * 8, terminalRows * 16)

            postState(ConnectionState.CONNECTED)
            RemoteLogger.log("SSH", "Connected, PTY open. session.connected=${sess.isConnected}, channel.connected=${ch.isConnected}, inputStream=${inputStream != null}, outputStream=${outputStream != null}")
            // Started only now because the loop reads the inputStream and channel fields set
            // above.
            startReadLoop()
            Result.success(Unit)
        } catch (e: Exception) {
            postState(ConnectionState.FAILED)
            RemoteLogger.error("SSH", "Connection failed", e)
            // Also posts DISCONNECTED, launched after FAILED.
            disconnect()
            Result.failure(e)
        }
    }

    /**
     * Connect with private key authentication
     */
    suspend fun connectWithKey(
        hostname: String,
        port: Int,
        username: String,
        privateKeyData: String,
        passphrase: String? = null,
        cols: Int = 80,
        rows: Int = 24
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            postState(ConnectionState.CONNECTING)
            RemoteLogger.log("SSH", "Connecting to $username@$hostname:$port (key)")
            terminalCols = cols
            terminalRows = rows

            val jsch = JSch()
            trustKnownHosts(jsch)
            // The key text is passed as bytes under the label "ssh_key"; a null passphrase passes
            // null to addIdentity.
            jsch.addIdentity("ssh_key", privateKeyData.toByteArray(), null, passphrase?.toByteArray())

            val sess = jsch.getSession(username, hostname, port).apply {
                setConfig(Properties().apply {
                    put("StrictHostKeyChecking", "yes")
                })
                setTimeout(15000)
                setServerAliveInterval(15000)
                setServerAliveCountMax(3)
            }

            postState(ConnectionState.AUTHENTICATING)
            sess.connect(15000)
            session = sess

            val ch = sess.openChannel("shell") as ChannelShell
            ch.apply {
                setPtyType("xterm-256color", cols, rows, cols * 8, rows * 16)
                setAgentForwarding(false)
            }

            inputStream  = ch.inputStream
            outputStream = ch.outputStream

            ch.connect(10000)
            channel = ch
            // A resize while connecting found no channel yet, so the PTY takes the latest size now.
            ch.setPtySize(terminalCols, terminalRows, terminalCols * 8, terminalRows * 16)

            postState(ConnectionState.CONNECTED)
            RemoteLogger.log("SSH", "Connected, PTY open. session.connected=${sess.isConnected}, channel.connected=${ch.isConnected}, inputStream=${inputStream != null}, outputStream=${outputStream != null}")
            startReadLoop()
            Result.success(Unit)
        } catch (e: Exception) {
            postState(ConnectionState.FAILED)
            RemoteLogger.error("SSH", "Connection failed", e)
            disconnect()
            Result.failure(e)
        }
    }

    /**
     * createNewFile makes an empty file if none exists, so setKnownHosts has a file to load; the
     * wrapper delegates every repository call except check.
     */
    private fun trustKnownHosts(jsch: JSch) {
        knownHostsFile.createNewFile()
        jsch.setKnownHosts(knownHostsFile.path)
        val knownHosts = jsch.hostKeyRepository
        jsch.hostKeyRepository = object : HostKeyRepository by knownHosts {
            // A host not yet in the file is recorded and trusted; a changed key stays refused.
            override fun check(host: String, key: ByteArray): Int {
                // Only NOT_INCLUDED falls through; OK and CHANGED results are returned unchanged.
                val result = knownHosts.check(host, key)
                if (result != HostKeyRepository.NOT_INCLUDED) return result
                // Records the key under this host name so later connections are compared against
                // it.
                knownHosts.add(HostKey(host, key), null)
                return HostKeyRepository.OK
            }
        }
    }

    /**
     * Send text data to the SSH server
     */
    fun send(text: String) {
        // Captures the stream so the queued write uses it even if disconnect nulls the field
        // meanwhile.
        val os = outputStream
        if (os == null) return
        // Text sent while not fully connected is dropped without error.
        if (session?.isConnected != true || channel?.isConnected != true) return
        // Returns at once; writeDispatcher runs queued writes one by one in launch order.
        serviceScope.launch(writeDispatcher) {
            try {
                // UTF-8, so a character such as "é" goes out as two bytes.
                val bytes = text.toByteArray(Charsets.UTF_8)
                os.write(bytes)
                os.flush()
            } catch (e: Exception) {
                RemoteLogger.error("SSH", "send() exception, disconnecting", e)
                // A failed write ends the connection; disconnect runs on Main.
                withContext(Dispatchers.Main) { disconnect() }
            }
        }
    }

    /**
     * Send raw bytes to the SSH server
     */
    fun sendBytes(data: ByteArray) {
        // Same guards and ordering as send, but the bytes go out unchanged, e.g. control
        // sequences.
        val os = outputStream
        if (os == null) return
        if (session?.isConnected != true || channel?.isConnected != true) return
        serviceScope.launch(writeDispatcher) {
            try {
                os.write(data)
                os.flush()
            } catch (e: Exception) {
                RemoteLogger.error("SSH", "sendBytes() exception, disconnecting", e)
                withContext(Dispatchers.Main) { disconnect() }
            }
        }
    }

    /**
     * Resize the remote PTY
     */
    fun resize(cols: Int, rows: Int) {
        // Stored even with no channel, so a connect in progress applies this size after its
        // channel connects.
        terminalCols = cols
        terminalRows = rows
        serviceScope.launch {
            try {
                // No channel means nothing happens; errors are ignored.
                channel?.setPtySize(cols, rows, cols * 8, rows * 16)
            } catch (_: Exception) {}
        }
    }

    /**
     * Send SSH-level keep-alive
     */
    fun sendKeepAlive() {
        serviceScope.launch {
            try {
                // Fire-and-forget; a failure here is ignored rather than ending the connection.
                session?.sendKeepAliveMsg()
            } catch (_: Exception) {}
        }
    }

    /**
     * Close the SSH connection and release all resources
     */
    fun disconnect() {
        // Log the call stack to show who called disconnect()
        val caller = Thread.currentThread().stackTrace
            .drop(2)  // skip getStackTrace + this frame
            .take(5)  // show first 5 frames
            .joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        // The caller frames are only logged and do not change what follows.
        RemoteLogger.log("SSH", "Disconnecting, called from: $caller")
        // Cancelled first so the loop stops before its stream and channel go away.
        readJob?.cancel()
        readJob = null

        // Channel before session, each in its own try, so one failing close does not skip the
        // other.
        try { channel?.disconnect() } catch (_: Exception) {}
        try { session?.disconnect() } catch (_: Exception) {}

        // Nulling these makes isConnected false, makes writes return early and ends the read loop
        // on its next turn.
        channel      = null
        session      = null
        inputStream  = null
        outputStream = null

        // Posted even when nothing was connected.
        postState(ConnectionState.DISCONNECTED)
    }

    /**
     * Reads shell output in a loop, delivering each chunk to onDataReceived.
     */
    private fun startReadLoop() {
        // Polls available() instead of blocking in read, so isActive and delay can stop the loop
        // promptly after a cancel.
        readJob = serviceScope.launch {
            val buffer = ByteArray(8192)
            try {
                while (isActive) {
                    // Re-read each turn; null after disconnect ends the loop.
                    val stream = inputStream ?: break
                    val availableInThread = stream.available()
                    if (availableInThread > 0) {
                        // With 20000 bytes available, at most 8192 are read now and the rest on
                        // later turns.
                        val bytesRead = stream.read(buffer, 0, minOf(availableInThread, buffer.size))
                        if (bytesRead > 0) {
                            // Copied because the buffer is reused on the next turn.
                            val data = buffer.copyOf(bytesRead)
                            onDataReceived?.let { cb ->
                                withContext(Dispatchers.Main) {
                                    // Exceptions from the callback are swallowed so a faulty
                                    // receiver cannot end the loop.
                                    try { cb(data) } catch (_: Exception) {}
                                }
                            }
                        }
                    } else {
                        // Nothing to read and the channel closed means the remote side ended the
                        // shell.
                        if (channel?.isClosed == true) {
                            RemoteLogger.log("SSH", "Read loop: channel closed by remote")
                            withContext(Dispatchers.Main) { disconnect() }
                            break
                        }
                        // Waits 10 ms between polls while idle.
                        delay(10)
                    }
                }
            } catch (e: Exception) {
                // After a cancel from disconnect the cancellation exception lands here; isActive
                // is then false, so it is neither logged nor handled by disconnecting again.
                if (isActive) {
                    RemoteLogger.error("SSH", "Read loop error", e)
                    withContext(Dispatchers.Main) { disconnect() }
                }
            }
        }
    }
}
