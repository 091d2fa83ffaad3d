/*
 * Feeds escape sequences and text into a TerminalEmulator through process and checks the resulting
 * grid, cursor, scrollback and key encodings. Each test builds its emulator with the emulator
 * helper, which processes an initial output string. Later calls to process build on the state left
 * by earlier ones, so assertions within a test depend on their order. Rows are read back as text
 * with line, which drops trailing blanks, so erased cells read as empty.
 */
package net.ralvimex.terminal.terminal

import androidx.compose.ui.graphics.Color
import net.ralvimex.terminal.ui.terminal.SpecialKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalEmulatorTest {

    /**
     * Defaults to a 20-by-5 grid; the optional output is pushed through process before the
     * emulator is returned.
     */
    private fun emulator(cols: Int = 20, rows: Int = 5, output: String = "") =
        TerminalEmulator(cols, rows).also { it.process(output.toByteArray()) }

    /**
     * Trailing spaces are trimmed, so a row of erased cells compares equal to an empty string.
     */
    private fun TerminalEmulator.line(row: Int) = getRow(row).joinToString("") { it.char.toString() }.trimEnd()

    /**
     * Row first, then column, both zero-based: ESC[5;10H followed by one printed character leaves
     * (4, 10).
     */
    private fun TerminalEmulator.cursor() = cursorRow to cursorCol

    @Test
    fun sgrSetsColoursAndAttributes() {
        // SGR 1;31 gives bold red, 38;5 and 48;2 pick 256-colour and RGB colours, 7 reverses, 2
        // dims, 8 hides and 93 is bright yellow; the blue component 300 is expected to clamp to
        // 255.
        val emu = emulator(output = "\u001b[1;31mred\u001b[0mn\u001b[38;5;196ma\u001b[48;2;10;20;300mb\u001b[38;5;240;4mc\u001b[0;7;2md\u001b[0;8;93me")
        val cells = emu.getRow(0)
        assertEquals("rednabcde", emu.line(0))
        assertEquals(AnsiColor.standardColors[9], cells[0].attrs.fg)
        assertTrue(cells[0].attrs.bold)
        assertEquals(CellAttributes(), cells[3].attrs)
        assertEquals(Color(255, 0, 0), cells[4].attrs.fg)
        assertEquals(Color(10, 20, 255), cells[5].attrs.bg)
        // Palette index 240 lies in the grey ramp: 8 + (240 - 232) * 10 = 88.
        assertEquals(Color(88, 88, 88), cells[6].attrs.fg)
        assertTrue(cells[6].attrs.underline)
        // Reverse video moves the default foreground into the background slot.
        assertEquals(AnsiColor.defaultForeground, cells[7].attrs.effectiveBg)
        assertEquals(Color(0f, 0f, 0f), cells[7].attrs.effectiveFg)
        assertEquals(AnsiColor.standardColors[11], cells[8].attrs.fg)
        // Hidden text is drawn in the background colour, so it cannot be seen.
        assertEquals(AnsiColor.defaultBackground, cells[8].attrs.effectiveFg)
        // Cube index 67 - 16 = 51 = 1*36 + 2*6 + 3, giving levels 0x5F, 0x87 and 0xAF.
        assertEquals(Color(0x5F, 0x87, 0xAF), AnsiColor.color256(67))
    }

    @Test
    fun cursorMovesAndErases() {
        // ESC[2J wipes the earlier junk; ESC[5;10H is one-based, so x lands at row 4, column 9.
        val emu = emulator(output = "junk\u001b[2J\u001b[5;10Hx")
        assertEquals("", emu.line(0))
        assertEquals("x", emu.line(4).trim())
        assertEquals(4 to 10, emu.cursor())
        // Up 2, left 3 and right 1 put y at row 2, column 8; home then down 2 puts z at row 2,
        // column 0.
        emu.process("\u001b[2A\u001b[3D\u001b[1Cy\u001b[H\u001b[2Bz".toByteArray())
        assertEquals("z       y", emu.line(2))
        assertEquals(2 to 1, emu.cursor())
        // ESC[3G moves to column 2, and ESC[K erases from there to the end of the line.
        emu.process("\u001b[3;1Habcdef\u001b[3G\u001b[K".toByteArray())
        assertEquals("ab", emu.line(2))
        // ESC[1J erases from the top of the screen through the cursor, leaving row 4 intact.
        emu.process("\u001b[1J".toByteArray())
        assertEquals("", emu.line(0) + emu.line(2))
        assertEquals("x", emu.line(4).trim())
    }

    @Test
    fun linesScrollIntoScrollbackAndInsideTheScrollRegion() {
        // Five lines on three rows push 1 and 2 off the top.
        val emu = emulator(rows = 3, output = "1\r\n2\r\n3\r\n4\r\n5")
        assertEquals(listOf("3", "4", "5"), (0..2).map { emu.line(it) })
        assertEquals(2, emu.getScrollbackSize())
        // Index 0 holds the most recently scrolled-off line.
        assertEquals("2", emu.getScrollbackRow(0)!!.first().char.toString())
        // The request for 5 is clamped to the 2 lines of scrollback.
        emu.scrollViewUp(5)
        assertEquals(2, emu.scrollOffset)
        emu.scrollToBottom()
        assertEquals(0, emu.scrollOffset)

        // ESC[2;4r limits scrolling to rows 1 to 3. A line feed on row 3 then drops b and shifts c
        // and d up, leaving e and the scrollback untouched.
        val region = emulator(rows = 5, output = "a\r\nb\r\nc\r\nd\r\ne\u001b[2;4r\u001b[4;1H\nX")
        assertEquals(listOf("a", "c", "d", "X", "e"), (0..4).map { region.line(it) })
        assertEquals(0, region.getScrollbackSize())
    }

    @Test
    fun alternateScreenKeepsTheMainScreen() {
        // Mode 1049 switches to a blank alternate screen and saves the cursor.
        val emu = emulator(output = "main\u001b[?1049h")
        assertEquals("", emu.line(0))
        // Scrolling on the alternate screen adds nothing to scrollback.
        emu.process("\u001b[2;2Halt\r\n\r\n\r\n\r\n".toByteArray())
        assertEquals(0, emu.getScrollbackSize())
        emu.process("\u001b[?1049l".toByteArray())
        assertEquals("main", emu.line(0))
        // Leaving restores the main screen and the cursor saved just after main was printed.
        assertEquals(0 to 4, emu.cursor())
        emu.process("\u001b[?1049h".toByteArray())
        // The resize happens while the alternate screen is shown, yet the main screen must also
        // grow to 30 by 8 so that row 7 is addressable after returning; ESC[P then removes the a
        // of main.
        emu.resize(30, 8)
        emu.process("\u001b[?1049l\u001b[1;2H\u001b[P\u001b[8;30Hz".toByteArray())
        assertEquals("min", emu.line(0))
        assertEquals("z", emu.line(7).trim())
    }

    @Test
    fun insertAndDeleteCharactersAndLines() {
        // Inserting two blanks at column 0 shifts abcdef right to fill all 8 columns exactly.
        val emu = emulator(cols = 8, output = "abcdef\r\u001b[2@")
        assertEquals("  abcdef", emu.line(0))
        emu.process("\u001b[3P".toByteArray())
        assertEquals("bcdef", emu.line(0))
        // Insert mode puts X before bcdef, ESC[1X blanks the b without moving the cursor, and Y
        // then overwrites that blank.
        emu.process("\u001b[4hX\u001b[4l\u001b[1XY".toByteArray())
        assertEquals("XYcdef", emu.line(0))
        // ESC[L at the top inserts a blank row and pushes the others down.
        emu.process("\r\nline2\u001b[1;1H\u001b[L".toByteArray())
        assertEquals(listOf("", "XYcdef", "line2"), (0..2).map { emu.line(it) })
        emu.process("\u001b[2M".toByteArray())
        assertEquals(listOf("line2", ""), (0..1).map { emu.line(it) })
    }

    @Test
    fun wrapsAtTheLastColumnAndDecodesUtf8() {
        // After the fifth character the cursor stays on column 4 instead of wrapping at once.
        val emu = emulator(cols = 5, output = "abcde")
        assertEquals(0 to 4, emu.cursor())
        // The wrap happens only when the next character arrives.
        emu.process("fg".toByteArray())
        assertEquals(listOf("abcde", "fg"), (0..1).map { emu.line(it) })
        // With autowrap off (ESC[?7l), each extra character overwrites the last column, so z wins.
        emu.process("\r\n\u001b[?7lxxxxxyz\r\n".toByteArray())
        assertEquals("xxxxz", emu.line(2))
        // A lone 0xC3 lead byte followed by ASCII a is expected to be dropped while a is still
        // printed.
        emu.process("é€😀".toByteArray() + byteArrayOf(0xC3.toByte()) + "a".toByteArray())
        assertEquals("é€😀a", emu.line(3))
    }

    @Test
    fun keySequencesFollowTheCursorKeyMode() {
        val emu = emulator()
        val keys = listOf(emu::getArrowKeyUp, emu::getArrowKeyDown, emu::getArrowKeyRight, emu::getArrowKeyLeft)
        assertEquals(listOf("\u001b[A", "\u001b[B", "\u001b[C", "\u001b[D"), keys.map { String(it()) })
        assertEquals(SpecialKey.Up.sequence, String(emu.getArrowKeyUp()))
        // ESC[?1h switches the arrow keys from the CSI form to the SS3 form.
        emu.process("\u001b[?1h".toByteArray())
        assertTrue(emu.isApplicationCursorKeys())
        assertEquals(listOf("\u001bOA", "\u001bOB", "\u001bOC", "\u001bOD"), keys.map { String(it()) })
        emu.process("\u001b[?1l".toByteArray())
        assertFalse(emu.isApplicationCursorKeys())
        assertArrayEquals(byteArrayOf(0x7F), emu.getDeleteKey())
        val fixed = listOf(emu.getTab() to SpecialKey.Tab, emu.getEscape() to SpecialKey.Escape, emu.getHome() to SpecialKey.Home,
            emu.getEnd() to SpecialKey.End, emu.getPageUp() to SpecialKey.PageUp, emu.getPageDown() to SpecialKey.PageDown)
        fixed.forEach { (bytes, key) -> assertEquals(key.sequence, String(bytes)) }
    }
}
