/*
 * Exercises the terminal screen against a live TestSshServer. Keystrokes, accessory-bar buttons
 * and the Ctrl toggle must reach the server as exact byte sequences, shell output must land in the
 * session's TerminalEmulator, and menu actions must disconnect or change settings. Before each
 * test, openTerminal saves a host, connects to it and waits until the emulator has a laid-out size
 * that the server's PTY has also received. assertSends snapshots the server's received byte count,
 * runs an action and compares everything that arrived afterwards, so a test can chain several such
 * checks on one session.
 */
package net.ralvimex.terminal.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.click
import net.ralvimex.terminal.MainActivity
import net.ralvimex.terminal.ResetSingletonsRule
import net.ralvimex.terminal.TerminalApp
import net.ralvimex.terminal.TestSshServer
import net.ralvimex.terminal.saveHost
import net.ralvimex.terminal.settleUntil
import net.ralvimex.terminal.waitForNode
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.ui.settings.TerminalSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class TerminalScreenTest {
    /**
     * Order 0 wraps the compose rule, so this rule applies before the activity starts.
     */
    @get:Rule(order = 0) val reset = ResetSingletonsRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as TerminalApp
    private lateinit var session: SSHSessionInfo
    /**
     * The terminal's input field is the single editable node on this screen; all typing and key
     * presses go through it.
     */
    private val input get() = compose.onNode(hasSetTextAction())

    @Before
    fun openTerminal() {
        saveHost(compose.activity, server.port, label = "lab")
        compose.waitForNode(hasText("lab"))
        compose.onNodeWithText("lab").performClick()
        compose.waitForNode(hasText("Connected"))
        session = app.sessionManager.sessions.single()
        val emulator = session.terminalEmulator
        // A column count above 1 means layout has measured the grid, and a matching ptySize shows
        // the server got the resize, so later output uses the real dimensions.
        compose.settleUntil { emulator.cols > 1 && server.ptySize == emulator.cols to emulator.rows }
    }

    @After
    fun closeSessions() = app.sessionManager.disconnectAll()

    /**
     * Reads every visible row as trimmed text for matching against shell output.
     */
    private fun lines() = (0 until session.terminalEmulator.rows).map { row ->
        session.terminalEmulator.getRow(row).joinToString("") { it.char.toString() }.trim()
    }

    /** Runs the action, then waits until the server has received exactly the expected bytes. */
    private fun assertSends(expected: String, action: () -> Unit) {
        val start = server.receivedBytes().size
        action()
        // Waits for at least the expected count; comparing the whole tail afterwards makes any
        // extra bytes fail as well.
        compose.settleUntil { server.receivedBytes().size >= start + expected.length }
        assertEquals(expected, String(server.receivedBytes().copyOfRange(start, server.receivedBytes().size)))
    }

    /**
     * Pressing Enter after the text submits it, and the shell receives it as a newline.
     */
    private fun typeLine(text: String) {
        input.performTextInput(text)
        input.performKeyInput { pressKey(Key.Enter) }
    }

    @Test
    fun typedTextAndKeysReachTheShell() {
        assertSends("echo hi\n") { typeLine("echo hi") }
        compose.settleUntil { "hi" in lines() }
        // The echoed command appears after the prompt, so only the end of the row is checked.
        assertTrue(lines().any { it.endsWith("echo hi") })
        // Backspace and Delete both send 0x7F; Home, End, PgUp and PgDn send ESC[H, ESC[F, ESC[5~
        // and ESC[6~ in normal cursor key mode.
        val keys = listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionRight, Key.DirectionLeft, Key.Tab, Key.Escape,
            Key.Backspace, Key.Delete, Key.MoveHome, Key.MoveEnd, Key.PageUp, Key.PageDown)
        assertSends("\u001b[A\u001b[B\u001b[C\u001b[D\t\u001b\u007f\u007f\u001b[H\u001b[F\u001b[5~\u001b[6~") {
            keys.forEach { key -> input.performKeyInput { pressKey(key) } }
        }
        assertSends("\u0003") {
            // With Ctrl armed, c becomes the control code 0x03.
            compose.onNodeWithText("Ctrl").performClick()
            input.performTextInput("c")
        }
    }

    @Test
    fun accessoryBarKeysSendTheirSequences() {
        // Each label is paired with the bytes its button must send; the ^ buttons send the
        // matching control codes.
        val keys = listOf("Esc" to "\u001b", "Tab" to "\t", "^C" to "\u0003", "^D" to "\u0004", "^Z" to "\u001a",
            "◀" to "\u001b[D", "▼" to "\u001b[B", "▲" to "\u001b[A", "▶" to "\u001b[C", "^A" to "\u0001", "^E" to "\u0005",
            "^L" to "\u000c", "^R" to "\u0012", "Home" to "\u001b[H", "End" to "\u001b[F", "PgUp" to "\u001b[5~",
            "PgDn" to "\u001b[6~", "Del" to "\u007f", "|" to "|", "~" to "~", "`" to "`", "-" to "-", "/" to "/",
            "\\" to "\\", "_" to "_")
        assertSends(keys.joinToString("") { it.second }) {
            // performScrollTo brings each button into view before clicking, in case it lies
            // outside the visible part of the bar.
            keys.forEach { (label, _) -> compose.onNodeWithText(label).performScrollTo().performClick() }
        }
        // Enter submits whatever the accessory keys left on the shell's line before the next
        // command is typed.
        input.performKeyInput { pressKey(Key.Enter) }
        // The shell prints the DECCKM set sequence, which puts the emulator into application
        // cursor key mode.
        typeLine("printf '\\033[?1h'")
        compose.settleUntil { session.terminalEmulator.isApplicationCursorKeys() }
        // The up button now follows that mode and sends the SS3 form.
        assertSends("\u001bOA") { compose.onNodeWithText("▲").performScrollTo().performClick() }
    }

    @Test
    fun outputFillsTheGridAndScrollbackFollowsDragAndTap() {
        // Eighty lines overflow the grid, pushing the earlier ones into scrollback.
        typeLine("seq 1 80")
        compose.settleUntil { "80" in lines() }
        assertTrue(session.terminalEmulator.getScrollbackSize() > 0)
        // Dragging downward scrolls the view back into history.
        compose.onRoot().performTouchInput { swipeDown(startY = height * 0.3f, endY = height * 0.8f) }
        assertTrue(session.terminalEmulator.scrollOffset > 0)
        // A tap returns the view to the live bottom.
        compose.onRoot().performTouchInput { click() }
        assertEquals(0, session.terminalEmulator.scrollOffset)
    }

    @Test
    fun disconnectAsksThenClosesTheSession() {
        // The menu item and the confirmation button share this text, so one matcher serves both.
        val disconnect = hasText("Disconnect") and hasClickAction()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(disconnect).performClick()
        // Cancelling keeps the terminal shown and the connection open.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithContentDescription("Menu").assertExists()
        assertTrue(session.sshService.isConnected)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(disconnect).performClick()
        // With the menu closed, this click hits the dialog's confirm button.
        compose.onNode(disconnect).performClick()
        compose.waitForNode(hasText("Saved hosts"))
        assertTrue(app.sessionManager.sessions.isEmpty())
    }

    @Test
    fun settingsAreSavedAndAppliedOnCloseAndResizeThePty() {
        val emulator = session.terminalEmulator
        val cols = emulator.cols
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()
        // Three increases end at a font size of 16, as asserted below.
        repeat(3) { compose.onNodeWithContentDescription("Increase Font size").performClick() }
        compose.onNodeWithText("solarized").performClick()
        // Index 1 of the toggles, in the order noted, is the accessory bar switch, which hides the
        // bar.
        compose.onAllNodes(isToggleable())[1].performClick() // haptics, accessory bar, keep screen on
        // The bar stays until settings close, since the changes apply only on close.
        compose.onNodeWithText("Ctrl").assertExists()
        compose.onNodeWithContentDescription("Close settings").performClick()
        compose.onNodeWithText("Ctrl").assertDoesNotExist()
        // The larger font leaves fewer columns, and the PTY must be resized to the new grid.
        compose.settleUntil { emulator.cols < cols && server.ptySize == emulator.cols to emulator.rows }
        val settings = TerminalSettings.getInstance(app)
        assertEquals(listOf(16f, "solarized", false), listOf(settings.fontSize, settings.colorScheme, settings.showKeyboardAccessory))
        // Recreating the activity checks that the saved setting is read back while the session
        // stays connected.
        compose.activityRule.scenario.recreate()
        compose.waitForNode(hasText("Connected"))
        compose.onNodeWithText("Ctrl").assertDoesNotExist()
    }

    companion object {
        /**
         * Started once for the class; tests read its received bytes and its PTY size.
         */
        @ClassRule @JvmField val server = TestSshServer()
    }
}
