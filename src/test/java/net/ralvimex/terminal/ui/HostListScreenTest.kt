/*
 * Drives the saved-host list screen of MainActivity through Compose test rules: adding and
 * validating hosts, editing, deleting, opening a session and quick connect. Assertions check both
 * the UI and the stored state, reading hosts back through the DAO and secrets through
 * CredentialManager. Tests that connect use the class-wide TestSshServer, and every test ends by
 * disconnecting all sessions from the application's session manager. Waiting relies on the
 * waitForNode and settleUntil helpers rather than fixed delays.
 */
package net.ralvimex.terminal.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.ralvimex.terminal.MainActivity
import net.ralvimex.terminal.ResetSingletonsRule
import net.ralvimex.terminal.TerminalApp
import net.ralvimex.terminal.TestSshServer
import net.ralvimex.terminal.data.AppDatabase
import net.ralvimex.terminal.data.AuthMethod
import net.ralvimex.terminal.saveHost
import net.ralvimex.terminal.settleUntil
import net.ralvimex.terminal.waitForNode
import net.ralvimex.terminal.security.CredentialManager
import net.ralvimex.terminal.service.SessionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostListScreenTest {
    /**
     * Order 0 makes this the outer rule, so it wraps the activity launch done by the compose rule.
     */
    @get:Rule(order = 0) val reset = ResetSingletonsRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each access so it always refers to the activity of the running test.
     */
    private val app get() = compose.activity.application as TerminalApp
    private val dao get() = AppDatabase.getDatabase(compose.activity).hostDao()

    @After
    fun closeSessions() = app.sessionManager.disconnectAll()

    private fun waitForText(text: String) = compose.waitForNode(hasText(text))

    /**
     * Matches an editable field whose text includes the label, not plain text with the same words
     * elsewhere on screen.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Each field is cleared before typing so prefilled values do not mix with the new ones;
     * choosing Private key reveals the PEM field that receives the secret.
     */
    private fun fillEditor(label: String, hostname: String, port: String, username: String, secret: String) {
        field("Label").performTextClearance()
        field("Label").performTextInput(label)
        field("Hostname").performTextClearance()
        field("Hostname").performTextInput(hostname)
        field("Port").performTextClearance()
        field("Port").performTextInput(port)
        field("Username").performTextClearance()
        field("Username").performTextInput(username)
        compose.onNodeWithText("Private key").performClick()
        field("Private key (PEM)").performTextInput(secret)
    }

    @Test
    fun addsTwoHostsThenEditsOne() {
        // The empty-list hint shows that the test starts without stored hosts.
        compose.onNodeWithText("No saved hosts yet. Tap + to add one.").assertExists()
        compose.onNodeWithContentDescription("Add host").performClick()
        // Hostname is left blank to trigger the first validation message.
        fillEditor("web", "", "22", "ann", "KEY")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Hostname is required").assertExists()
        field("Hostname").performTextInput("example.org")
        field("Port").performTextClearance()
        // 70000 is above the 65535 limit, so saving is refused again.
        field("Port").performTextInput("70000")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Port must be a number from 1 to 65535").assertExists()
        field("Port").performTextClearance()
        field("Port").performTextInput("2222")
        compose.onNodeWithText("Save").performClick()
        // A saved host is listed as user@host:port.
        waitForText("ann@example.org:2222")
        compose.onNodeWithContentDescription("Add host").performClick()
        fillEditor("db", "10.1.1.1", "22", "bob", "KEY2")
        compose.onNodeWithText("Save").performClick()
        waitForText("bob@10.1.1.1:22")
        compose.onNodeWithText("web").assertExists()

        compose.onNodeWithContentDescription("Edit web").performClick()
        waitForText("Edit host")
        // Waiting for the prefilled hostname makes sure the editor has loaded the host before its
        // label is replaced.
        compose.waitForNode(hasText("example.org") and hasSetTextAction())
        field("Label").performTextClearance()
        field("Label").performTextInput("web2")
        compose.onNodeWithText("Save").performClick()
        // The new label must appear outside a text field, which means the editor closed and the
        // list shows it.
        compose.waitForNode(hasText("web2") and !hasSetTextAction())
        val hosts = runBlocking { dao.getAllHosts().first() }
        assertEquals(setOf("web2", "db"), hosts.map { it.label }.toSet())
        val edited = hosts.first { it.label == "web2" }
        assertEquals(AuthMethod.KEY, edited.auth)
        // Saving an edit without retyping the key must keep the key auth method and the stored
        // private key.
        assertEquals("KEY", CredentialManager(app).getPrivateKey(edited.credentialKey))
    }

    @Test
    fun deleteAsksThenRemovesTheHostAndItsCredentials() {
        // Port 22 is enough here, since nothing connects in this test.
        val host = saveHost(compose.activity, 22, label = "doomed")
        waitForText("doomed")
        compose.onNodeWithContentDescription("Delete doomed").performClick()
        // Cancel in the confirmation dialog must leave the host listed.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("doomed").assertExists()
        compose.onNodeWithContentDescription("Delete doomed").performClick()
        compose.onNodeWithText("Delete").performClick()
        // The DAO is polled until the row is gone rather than read once.
        compose.settleUntil { runBlocking { dao.getHostById(host.id) } == null }
        waitForText("No saved hosts yet. Tap + to add one.")
        // Deleting the host must also remove its stored secret.
        assertNull(CredentialManager(app).getPassword(host.credentialKey))
    }

    @Test
    fun tappingAHostOpensItsTerminalAndListsTheSession() {
        saveHost(compose.activity, server.port, label = "lab")
        waitForText("lab")
        compose.onNodeWithText("lab").performClick()
        // Connected is the status shown once the session to the test server is up.
        waitForText("Connected")
        assertEquals(SessionState.CONNECTED, app.sessionManager.sessions.single().state.value)
        // Back from the terminal returns to the list, which now shows an Open sessions section.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Open sessions")
        // Tapping the session's status entry reopens its terminal, recognised by the Menu button.
        compose.onNodeWithText(SessionState.CONNECTED.statusText).performClick()
        compose.waitForNode(hasContentDescription("Menu"))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Close session ends the session, and the section disappears along with the last session.
        compose.onNodeWithContentDescription("Close session").performClick()
        compose.onNodeWithText("Open sessions").assertDoesNotExist()
        assertTrue(app.sessionManager.sessions.isEmpty())
    }

    @Test
    fun quickConnectSavesTheHostAndOpensTheTerminal() {
        val quick = compose.onNode(hasText("Quick connect") and hasSetTextAction())
        // Whitespace-only input must not start a session.
        quick.performTextInput("   ")
        quick.performImeAction()
        compose.waitForIdle()
        assertTrue(app.sessionManager.sessions.isEmpty())
        quick.performTextClearance()
        // Surrounding spaces must be ignored when parsing user@host:port.
        quick.performTextInput(" ${TestSshServer.USER}@127.0.0.1:${server.port} ")
        quick.performImeAction()
        compose.waitForNode(hasContentDescription("Menu"))
        val host = runBlocking { dao.getAllHosts().first() }.single()
        // Quick connect stores the parsed host with password auth and opens a session for that
        // stored row.
        assertEquals(listOf("127.0.0.1", server.port, TestSshServer.USER, AuthMethod.PASSWORD), listOf(host.hostname, host.port, host.username, host.auth))
        assertEquals(host.id, app.sessionManager.sessions.single().host.id)
    }

    companion object {
        /**
         * One server is started for the whole class and shared by its tests; saved hosts point at
         * its port.
         */
        @ClassRule @JvmField val server = TestSshServer()
    }
}
