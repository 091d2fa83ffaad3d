/*
 * Drives the application's SessionManager against one TestSshServer shared by the whole class. The
 * tests cover password and key login, refused login, host key checks, pty resize, closing sessions
 * and the keep-alive foreground service. The connect helper takes the newest session as the last
 * in manager.sessions. It waits in real time until that session is connected or has an error
 * message. tearDown disconnects every session before dropping the singletons.
 */
package net.ralvimex.terminal.service

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import net.ralvimex.terminal.TerminalApp
import net.ralvimex.terminal.TestSshServer
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.data.Host
import net.ralvimex.terminal.resetSingletons
import net.ralvimex.terminal.saveHost
import net.ralvimex.terminal.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val app = ApplicationProvider.getApplicationContext<TerminalApp>()
    private val manager = app.sessionManager

    @After
    fun tearDown() {
        manager.disconnectAll()
        resetSingletons()
    }

    private fun savedHost(auth: AuthMethod = AuthMethod.PASSWORD, secret: String = TestSshServer.PASSWORD) =
        saveHost(app, server.port, auth = auth, secret = secret)

    private fun connect(host: Host): SSHSessionInfo {
        manager.connect(host)
        val session = manager.sessions.last()
        // Failure also ends the wait, so tests of refused logins return at once instead of timing
        // out.
        waitFor { session.state.value == SessionState.CONNECTED || session.errorMessage.value != null }
        return session
    }

    /**
     * Each row's cells are joined and trimmed, so a row holding the prompt "$ " reads as "$".
     */
    private fun SSHSessionInfo.lines() = (0 until terminalEmulator.rows).map { row ->
        terminalEmulator.getRow(row).joinToString("") { it.char.toString() }.trim()
    }

    /**
     * Drains every recorded service start and reads session_count from the newest one. It gives -1
     * if that extra is missing and throws if no service was started.
     */
    private fun lastStartedCount() =
        generateSequence { shadowOf(app).nextStartedService }.last().getIntExtra("session_count", -1)

    @Test
    fun passwordLoginOpensAShellAndRecordsTheConnection() {
        val host = savedHost()
        val session = connect(host)
        assertEquals(SessionState.CONNECTED, session.state.value)
        waitFor { session.lines().first() == "$" }
        // The shell computes the arithmetic, so "42" appears on a line only when the remote
        // command ran; the echoed input line shows the expression instead.
        session.sendData("echo $((6*7))\n".toByteArray())
        waitFor { "42" in session.lines() }
        // lastConnected is written asynchronously, so it is polled instead of read once.
        waitFor { runBlocking { AppDatabase.getDatabase(app).hostDao().getHostById(host.id)!!.lastConnected } != null }
        assertEquals(1, lastStartedCount())
    }

    @Test
    fun privateKeyLoginConnects() {
        val session = connect(savedHost(AuthMethod.KEY, server.privateKey))
        assertEquals(SessionState.CONNECTED, session.state.value)
    }

    @Test
    fun refusedLoginEndsFailedWithItsMessage() {
        val session = connect(savedHost(secret = "wrong"))
        assertEquals(SessionState.FAILED, session.state.value)
        // "Auth fail" is the start of JSch's message for a refused login.
        assertTrue(session.errorMessage.value!!.startsWith("Auth fail"))
    }

    @Test
    fun hostKeyIsRecordedOnFirstUseAndAChangedOneIsRefused() {
        connect(savedHost())
        val knownHosts = File(app.filesDir, "known_hosts")
        val (host, type, key) = knownHosts.readText().trim().split(" ")
        assertEquals("[127.0.0.1]:${server.port}", host)
        // Adding 1 to the last byte makes the stored key differ from the server's real key.
        val otherKey = Base64.getDecoder().decode(key).also { it[it.lastIndex] = (it.last() + 1).toByte() }
        knownHosts.writeText("$host $type ${Base64.getEncoder().encodeToString(otherKey)}\n")
        // Both login methods are refused with the same message, so the host key check fails the
        // connection whichever method is used.
        for (session in listOf(connect(savedHost()), connect(savedHost(AuthMethod.KEY, server.privateKey)))) {
            assertEquals(SessionState.FAILED, session.state.value)
            assertTrue(session.errorMessage.value!!.startsWith("HostKey has been changed"))
        }
    }

    @Test
    fun resizeReachesTheRemotePty() {
        val session = connect(savedHost())
        session.resize(100, 30)
        // The resize reaches the server as a window change, which the shell turns into ptySize.
        waitFor { server.ptySize == 100 to 30 }
    }

    @Test
    fun closingSessionsDisconnectsThemAndStopsTheServiceAtZero() {
        val first = connect(savedHost())
        val second = connect(savedHost())
        assertEquals(2, lastStartedCount())
        manager.closeSession(second)
        assertFalse(second.sshService.isConnected)
        // Closing the second session leaves the first one active, and the service is started again
        // with a count of 1.
        assertEquals(first.id, manager.activeSessionId.value)
        assertEquals(1, lastStartedCount())
        // Stops recorded so far are drained, so the assertion below sees only the stop caused by
        // disconnectAll.
        while (shadowOf(app).nextStoppedService != null) continue
        manager.disconnectAll()
        assertFalse(first.sshService.isConnected)
        assertTrue(manager.sessions.isEmpty())
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun keepAliveServiceShowsTheCountAndSendsKeepAlives() {
        connect(savedHost())
        val intent = Intent(app, KeepAliveService::class.java).putExtra("session_count", 1)
        // The service is built directly with a count of 1 because a recorded start does not run
        // the service itself.
        val service = Robolectric.buildService(KeepAliveService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("1 session connected", shadowOf(notification).contentText)
        val before = server.keepAlives.get()
        // idleFor moves the main looper's clock 15 seconds so that work scheduled within that time
        // runs. waitFor then waits in real time for the server to count a keep-alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor { server.keepAlives.get() > before }
    }

    companion object {
        /**
         * As a class rule, one server and its port serve every test in this class.
         */
        @ClassRule @JvmField val server = TestSshServer()
    }
}
