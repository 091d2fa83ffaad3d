/*
 * Builds an SSHD server in the constructor, starts it in before and stops it in after, so port is
 * only meaningful between those calls. Login accepts one fixed user with either the password or
 * the RSA key made here. The key's private half is exposed as text for clients. Each shell session
 * runs its loop on its own daemon thread and appends every input byte to the shared received
 * buffer. Global keep-alive requests increment keepAlives, and pty size and window-change data set
 * ptySize.
 */
package net.ralvimex.terminal

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.server.ServerBuilder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.Signal
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.rules.ExternalResource
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler
import org.apache.sshd.common.channel.RequestHandler

/**
 * An SSH server on 127.0.0.1 for tests: password and public-key login for one user, and a small
 * shell that records every byte it receives, echoes typed characters like a terminal, and runs each
 * line with sh. Used as a class rule.
 */
class TestSshServer : ExternalResource() {
    /**
     * Every shell thread writes here and test threads read it, so all access goes through
     * synchronized(received), as receivedBytes does.
     */
    val received = ByteArrayOutputStream()
    val keepAlives = AtomicInteger()
    /**
     * Volatile makes a size written on a server thread visible to a test thread that polls it. The
     * pair holds columns first, then lines.
     */
    @Volatile var ptySize: Pair<Int, Int>? = null
    val privateKey: String
    private val server = SshServer.setUpDefaultServer()

    init {
        // Each server instance makes a new 2048-bit RSA key. Clients log in with the private key
        // text, and offered keys are compared with the public blob.
        val keyPair = KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048)
        privateKey = ByteArrayOutputStream().also { keyPair.writePrivateKey(it) }.toString()
        val publicKey = ByteArrayBuffer(keyPair.publicKeyBlob).rawPublicKey
        server.host = "127.0.0.1"
        // With port 0 the system picks a free port when the server starts.
        server.port = 0
        // The temp file is deleted at once, so only its path is kept, and the provider creates its
        // host key at that path.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser").also { Files.delete(it) })
        server.setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        server.setPublickeyAuthenticator { user, key, _ -> user == USER && KeyUtils.compareKeys(key, publicKey) }
        // The custom handler sees each global request first and counts those whose name starts
        // with keepalive@. Returning Unsupported leaves the request to the default handlers listed
        // after it.
        server.globalRequestHandlers = listOf(object : AbstractConnectionServiceRequestHandler() {
            override fun process(service: ConnectionService, request: String, wantReply: Boolean, buffer: Buffer): RequestHandler.Result {
                if (request.startsWith("keepalive@")) keepAlives.incrementAndGet()
                return RequestHandler.Result.Unsupported
            }
        }) + ServerBuilder.DEFAULT_GLOBAL_REQUEST_HANDLERS
        server.setShellFactory { Shell() }
    }

    override fun before() = server.start()

    override fun after() = server.stop(true)

    val port: Int get() = server.port

    fun receivedBytes(): ByteArray = synchronized(received) { received.toByteArray() }

    private inner class Shell : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private var exit: ExitCallback? = null

        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) {}
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}

        override fun start(channel: ChannelSession, env: Environment) {
            // COLUMNS and LINES must be in the session environment, or the !! makes start throw.
            // Each WINCH signal reads them again, so ptySize follows resizes.
            fun readSize() { ptySize = env.env["COLUMNS"]!!.toInt() to env.env["LINES"]!!.toInt() }
            readSize()
            env.addSignalListener({ _, _ -> readSize() }, Signal.WINCH)
            // start must return, so the read loop runs on a daemon thread that does not keep the
            // JVM alive.
            thread(isDaemon = true) { run() }
        }

        private fun write(text: String) {
            output.write(text.toByteArray())
            output.flush()
        }

        private fun run() {
            val line = StringBuilder()
            try {
                write("$ ")
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    synchronized(received) { received.write(b) }
                    // CR and LF each end a line, so a CRLF pair yields an empty second line that
                    // only prints another prompt. Blank lines run nothing. Command output merges
                    // stderr, and its LF line ends become CRLF for the terminal.
                    if (b == '\n'.code || b == '\r'.code) {
                        write("\r\n")
                        if (line.isNotBlank()) {
                            val process = ProcessBuilder("sh", "-c", line.toString()).redirectErrorStream(true).start()
                            write(process.inputStream.readBytes().decodeToString().replace("\n", "\r\n"))
                        }
                        line.clear()
                        write("$ ")
                    } else if (b >= 0x20 && b != 0x7F) {
                        line.append(b.toChar())
                        output.write(b)
                        output.flush()
                    }
                }
            } catch (_: Exception) {
            }
            // Exit code 0 is reported when input ends and also after any exception, which the
            // empty catch swallows.
            exit?.onExit(0)
        }
    }

    companion object {
        const val USER = "tester"
        const val PASSWORD = "secret"
    }
}
