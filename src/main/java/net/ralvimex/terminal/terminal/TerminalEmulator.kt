/*
 * Turns a byte stream from a remote program into a grid of styled cells and tracks the cursor,
 * modes and a bounded scrollback. process decodes UTF-8 into code points and feeds each char to a
 * state machine, which either prints it through putChar or collects an escape sequence and runs
 * the matching CSI, OSC, DCS or single-char action on the shared buffer, cursor and attributes.
 * Compose-observed properties (size, cursor, scrollOffset, version) let the UI recompose, and
 * version is bumped after each process or resize call. One lock serialises process and resize
 * against the renderer's accessors, which return copies of rows. The key helpers build the byte
 * sequences to send back, which depend on the cursor-keys mode.
 */
package net.ralvimex.terminal.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import net.ralvimex.terminal.service.RemoteLogger

/**
 * Full ANSI/VT100/xterm escape sequence parser.
 * Produces a 2D cell grid with colors and attributes.
 */
class TerminalEmulator(initialCols: Int = 80, initialRows: Int = 24) {

    /**
     * Guards the screen buffer, scrollback and parser state: process, resize, getRow, the
     * scrollback getters and the scroll-view methods all take it.
     */
    private val lock = Any()

    // Reactive state
    var cols by mutableIntStateOf(initialCols)
        private set
    var rows by mutableIntStateOf(initialRows)
        private set
    var cursorRow by mutableIntStateOf(0)
        private set
    var cursorCol by mutableIntStateOf(0)
        private set

    // Screen buffer — 2D array of cells
    private var currentAttrs = CellAttributes()
    /**
     * The outer array holds whole row arrays, and the scroll and line operations move those row
     * references around rather than copying cells.
     */
    private var screenBuffer: Array<Array<TerminalCell>> = createBuffer(initialRows, initialCols)

    // Scrollback buffer — stores lines that scroll off the top
    private val scrollback = mutableListOf<Array<TerminalCell>>()
    /**
     * Cap on stored scrollback lines; once exceeded, the oldest line is dropped first.
     */
    private val maxScrollback = 2000
    /**
     * Number of lines the view is scrolled back into scrollback; scrollViewUp and scrollViewDown
     * keep it within 0..scrollback.size.
     */
    var scrollOffset by mutableIntStateOf(0) // 0 = bottom (live), >0 = scrolled up
        private set

    // Saved cursor state (DECSC/DECRC)
    private var savedCursorRow = 0
    private var savedCursorCol = 0
    private var savedAttrs = CellAttributes()

    // Scroll region
    private var scrollTop = 0
    /**
     * Both bounds are inclusive row indices, so the default region covers rows 0..rows-1.
     */
    private var scrollBottom = initialRows - 1

    // Alternate screen buffer
    private var altScreenBuffer: Array<Array<TerminalCell>>? = null
    private var isAltScreen = false

    // Parser state
    private var parseState = ParseState.NORMAL
    /**
     * escBuffer gathers CSI parameter characters; oscBuffer is shared by OSC strings and DCS
     * strings, since only one can be open at a time.
     */
    private val escBuffer = StringBuilder()
    private val oscBuffer = StringBuilder()
    /**
     * Upper bound on buffered sequence characters: CSI and OSC stop appending beyond it, while DCS
     * empties its buffer and carries on.
     */
    private val maxSequenceLength = 4096
    /**
     * Count of UTF-8 continuation bytes still expected; together with utf8Codepoint it survives
     * across process calls.
     */
    private var utf8Remaining = 0
    private var utf8Codepoint = 0

    // Modes
    private var wrapPending = false
    private var autoWrapMode = true
    private var originMode = false
    private var insertMode = false
    var isCursorVisible = true
        private set
    private var applicationCursorKeys = false

    // Title callback
    var onTitleChanged: ((String) -> Unit)? = null

    // Reactive version counter — incremented on every screen change so Compose observes it
    var version by mutableIntStateOf(0)
        private set

    private enum class ParseState {
        NORMAL, ESCAPE, CSI, CSI_PARAM, OSC, CHARSET, DCS, IGNORE_NEXT
    }

    private fun createBuffer(rows: Int, cols: Int): Array<Array<TerminalCell>> =
        Array(rows) { Array(cols) { TerminalCell() } }

    /**
     * Bytes are decoded and applied under the lock, so a renderer never sees a half-applied chunk.
     * Because the UTF-8 state is kept in fields, a multi-byte char split across two calls is still
     * decoded correctly.
     */
    fun process(data: ByteArray) {
        synchronized(lock) {
        for (byte in data) {
            processUtf8Byte(byte)
        }
        } // synchronized(lock)
        // Incremented after the lock is released.
        version++ // bump version so Compose observers re-read cell data
    }

    /**
     * Builds code points six bits at a time. For example, E2 82 AC: E2 is a three-byte lead,
     * giving value 0x2 with two bytes remaining; 82 gives (0x2 shl 6) or 0x02 = 0x82; AC gives
     * (0x82 shl 6) or 0x2C = 0x20AC, which is then emitted.
     */
    private fun processUtf8Byte(byte: Byte) {
        val b = byte.toInt() and 0xFF
        if (utf8Remaining > 0) {
            if (b and 0xC0 == 0x80) {
                utf8Codepoint = (utf8Codepoint shl 6) or (b and 0x3F)
                utf8Remaining--
                if (utf8Remaining == 0) {
                    processCodepoint(utf8Codepoint)
                }
            } else {
                // A byte that is not a continuation ends the partial sequence. The partial value
                // is dropped and this byte is handed on as its raw value, not decoded as the start
                // of a new sequence.
                utf8Remaining = 0
                processCodepoint(b)
            }
            return
        }
        // Lead-byte patterns: 0xxxxxxx is ASCII, 110xxxxx starts two bytes, 1110xxxx starts three
        // and 11110xxx starts four.
        if (b and 0x80 == 0) {
            processCodepoint(b)
        } else if (b and 0xE0 == 0xC0) {
            utf8Codepoint = b and 0x1F
            utf8Remaining = 1
        } else if (b and 0xF0 == 0xE0) {
            utf8Codepoint = b and 0x0F
            utf8Remaining = 2
        } else if (b and 0xF8 == 0xF0) {
            utf8Codepoint = b and 0x07
            utf8Remaining = 3
        } else {
            // Stray continuation bytes and bytes 0xF8 and above are passed on as their raw value.
            processCodepoint(b)
        }
    }

    private fun processCodepoint(codepoint: Int) {
        // A codepoint above U+FFFF, such as an emoji, is printed into one cell as its surrogate
        // pair; inside a sequence its two chars are handled one by one.
        if (Character.isSupplementaryCodePoint(codepoint)) {
            if (parseState == ParseState.NORMAL) putChar(String(Character.toChars(codepoint)))
            else Character.toChars(codepoint).forEach(::processChar)
            return
        }
        // Code points up to U+FFFF map directly onto a single Char.
        processChar(codepoint.toChar())
    }

    /**
     * Each char is routed by the current parser state. CHARSET and IGNORE_NEXT each swallow
     * exactly one char and then return to NORMAL.
     */
    private fun processChar(c: Char) {
        when (parseState) {
            ParseState.NORMAL -> processNormal(c)
            ParseState.ESCAPE -> processEscape(c)
            ParseState.CSI, ParseState.CSI_PARAM -> processCsi(c)
            ParseState.OSC -> processOsc(c)
            ParseState.CHARSET -> {
                // Skip charset designation — we always use Unicode
                parseState = ParseState.NORMAL
            }
            ParseState.DCS -> processDcs(c)
            ParseState.IGNORE_NEXT -> {
                parseState = ParseState.NORMAL
            }
        }
    }

    // Safe cell accessor — prevents IndexOutOfBoundsException when buffer is smaller than cursor suggests
    private fun safeGetRow(row: Int): Array<TerminalCell>? {
        return screenBuffer.getOrNull(row)
    }

    private fun safeSetCell(row: Int, col: Int, cell: TerminalCell) {
        screenBuffer.getOrNull(row)?.let { r ->
            if (col in r.indices) r[col] = cell
        }
    }

    private fun safeGetCell(row: Int, col: Int): TerminalCell? {
        return screenBuffer.getOrNull(row)?.getOrNull(col)
    }

    /**
     * LF, VT and FF only move the cursor down and leave the column as it is; only CR returns to
     * column 0. Tab jumps to the next multiple of 8, capped at the last column. For example, with
     * 80 columns, col 13 goes to 16 and col 78 goes to min(80, 79) = 79. Any other char below
     * space is dropped.
     */
    private fun processNormal(c: Char) {
        when {
            c == '\u001b' -> {
                parseState = ParseState.ESCAPE
                escBuffer.clear()
            }
            c == '\r' -> {
                cursorCol = 0
                wrapPending = false
            }
            c == '\n' || c == '\u000B' || c == '\u000C' -> {
                lineFeed()
                wrapPending = false
            }
            c == '\u0008' -> { // Backspace
                if (cursorCol > 0) cursorCol--
                wrapPending = false
            }
            c == '\t' -> {
                cursorCol = minOf(((cursorCol / 8) + 1) * 8, cols - 1)
                wrapPending = false
            }
            c == '\u0007' -> { /* Bell — ignore */ }
            c == '\u000E' -> { /* SO — shift out, ignore */ }
            c == '\u000F' -> { /* SI — shift in, ignore */ }
            c < ' ' -> { /* Other control chars — ignore */ }
            else -> putChar(c.toString())
        }
    }

    /**
     * Takes a String so that a surrogate pair fills one cell. The steps are: apply the deferred
     * wrap, clamp the cursor, shift for insert mode, write the cell, then advance. With 80
     * columns, a char written at col 79 sets wrapPending and leaves the cursor at 79; the next
     * char lands in col 0 of the following line. With auto-wrap off, later chars keep overwriting
     * col 79.
     */
    private fun putChar(c: String) {
        // The wrap is deferred to this point so that a CR LF sent right after a full-width line
        // does not also produce an extra blank line.
        if (wrapPending) {
            cursorCol = 0
            lineFeed()
            wrapPending = false
        }

        // Clamp cursor to current buffer size before any access
        if (cursorCol >= cols) cursorCol = cols - 1
        if (cursorRow >= rows) cursorRow = rows - 1

        // Insert mode shifts the cells from the cursor one column right, and the cell in the last
        // column is lost. For a moment the cursor cell and its right neighbour hold the same
        // reference, until the write below replaces the cursor cell.
        if (insertMode) {
            safeGetRow(cursorRow)?.let { row ->
                for (i in cols - 1 downTo cursorCol + 1) {
                    if (i in row.indices && i - 1 in row.indices) {
                        row[i] = row[i - 1]
                    }
                }
            }
        }

        safeSetCell(cursorRow, cursorCol, TerminalCell(c, currentAttrs))

        if (cursorCol < cols - 1) {
            cursorCol++
        } else if (autoWrapMode) {
            wrapPending = true
        }
    }

    /**
     * Handles the char after ESC. Every branch leaves ESCAPE: CSI starts with an empty escBuffer,
     * OSC and DCS start with an empty oscBuffer, and the rest act at once and return to NORMAL.
     */
    private fun processEscape(c: Char) {
        when (c) {
            '[' -> {
                parseState = ParseState.CSI_PARAM
                escBuffer.clear()
            }
            ']' -> {
                parseState = ParseState.OSC
                oscBuffer.clear()
            }
            'P' -> {
                parseState = ParseState.DCS
                oscBuffer.clear()
            }
            '(', ')', '*', '+' -> {
                parseState = ParseState.CHARSET // next char is charset designator
            }
            // Single-char escape sequences
            '7' -> { // DECSC — save cursor
                savedCursorRow = cursorRow
                savedCursorCol = cursorCol
                savedAttrs = currentAttrs
                parseState = ParseState.NORMAL
            }
            '8' -> { // DECRC — restore cursor
                // The saved position is clamped because the grid may have been resized since it
                // was saved.
                cursorRow = savedCursorRow.coerceIn(0, rows - 1)
                cursorCol = savedCursorCol.coerceIn(0, cols - 1)
                currentAttrs = savedAttrs
                parseState = ParseState.NORMAL
            }
            'D' -> { // IND — index (move down one line)
                lineFeed()
                parseState = ParseState.NORMAL
            }
            'M' -> { // RI — reverse index (move up one line)
                reverseIndex()
                parseState = ParseState.NORMAL
            }
            'E' -> { // NEL — next line
                cursorCol = 0
                lineFeed()
                parseState = ParseState.NORMAL
            }
            'H' -> { // HTS — tab stop (ignored)
                parseState = ParseState.NORMAL
            }
            'c' -> { // RIS — full reset
                resetTerminal()
                parseState = ParseState.NORMAL
            }
            '=' -> parseState = ParseState.NORMAL // DECPAM — application keypad
            '>' -> parseState = ParseState.NORMAL // DECPNM — normal keypad
            '#' -> {
                // Next char determines action
                parseState = ParseState.IGNORE_NEXT
            }
            else -> {
                // An unrecognised final char ends the sequence without being printed.
                parseState = ParseState.NORMAL
            }
        }
    }

    /**
     * Parameter and intermediate chars are collected; the first char outside that set is taken as
     * the final byte, runs the command with everything collected, and returns to NORMAL.
     */
    private fun processCsi(c: Char) {
        if (c in '0'..'9' || c == ';' || c == '?' || c == '>' || c == '!' || c == '"' || c == '\'' || c == ' ') {
            if (escBuffer.length < maxSequenceLength) escBuffer.append(c)
        } else {
            executeCsi(c, escBuffer.toString())
            parseState = ParseState.NORMAL
        }
    }

    /**
     * Only a leading '?' marks a private mode. The prefixes are stripped in the order ?, >, !, and
     * the rest is split on ';', so an empty field becomes "" and falls back to csiParam's default.
     * For example, "" gives args [""], and "5;" gives ["5", ""].
     */
    private fun executeCsi(command: Char, params: String) {
        val isPrivate = params.startsWith("?")
        val cleanParams = params.removePrefix("?").removePrefix(">").removePrefix("!")
        val args = cleanParams.split(";").map { it.trim() }

        when (command) {
            'A' -> { // CUU — cursor up
                // In origin mode the upper limit is the scroll region top; otherwise it is row 0.
                // An explicit 0 parameter is used as given, so CSI 0 A does not move the cursor.
                cursorRow = maxOf(if (originMode) scrollTop else 0, cursorRow - csiParam(args, 0))
                wrapPending = false
            }
            'B' -> { // CUD — cursor down
                cursorRow = minOf(if (originMode) scrollBottom else rows - 1, cursorRow + csiParam(args, 0))
                wrapPending = false
            }
            'C' -> { // CUF — cursor forward
                cursorCol = minOf(cols - 1, cursorCol + csiParam(args, 0))
                wrapPending = false
            }
            'D' -> { // CUB — cursor back
                cursorCol = maxOf(0, cursorCol - csiParam(args, 0))
                wrapPending = false
            }
            'E' -> { // CNL — cursor next line
                cursorRow = minOf(rows - 1, cursorRow + csiParam(args, 0))
                cursorCol = 0
                wrapPending = false
            }
            'F' -> { // CPL — cursor previous line
                cursorRow = maxOf(0, cursorRow - csiParam(args, 0))
                cursorCol = 0
                wrapPending = false
            }
            'G' -> { // CHA — cursor horizontal absolute
                cursorCol = minOf(cols - 1, maxOf(0, csiParam(args, 0) - 1))
                wrapPending = false
            }
            'H', 'f' -> { // CUP — cursor position
                // For example, ESC[5;10H puts the cursor at row 4, col 9 (zero-based), and ESC[H
                // defaults both to 1, giving 0,0. In origin mode the row is counted from
                // scrollTop, but it is clamped to the screen rather than to the region.
                val row = csiParam(args, 0) - 1
                val col = csiParam(args, 1, 1) - 1
                cursorRow = minOf(rows - 1, maxOf(0, if (originMode) scrollTop + row else row))
                cursorCol = minOf(cols - 1, maxOf(0, col))
                wrapPending = false
            }
            'J' -> { // ED — erase display
                // The parameter defaults to 0, meaning cursor to end. Erased cells keep only the
                // current background colour.
                when (csiParam(args, 0, 0)) {
                    0 -> clearRange(cursorRow, cursorCol, rows - 1, cols - 1) // cursor to end
                    1 -> clearRange(0, 0, cursorRow, cursorCol) // start to cursor
                    2 -> { // entire screen
                        clearRange(0, 0, rows - 1, cols - 1)
                    }
                    3 -> { // entire screen + scrollback
                        // Mode 3 also empties the stored scrollback.
                        scrollback.clear()
                        clearRange(0, 0, rows - 1, cols - 1)
                    }
                }
            }
            'K' -> { // EL — erase line
                when (csiParam(args, 0, 0)) {
                    // Unlike ED, erase-in-line fills the cells with all current attributes, not
                    // just the background.
                    0 -> for (c2 in cursorCol until cols) safeSetCell(cursorRow, c2, TerminalCell(attrs = currentAttrs))
                    1 -> for (c2 in 0..cursorCol) safeSetCell(cursorRow, c2, TerminalCell(attrs = currentAttrs))
                    2 -> for (c2 in 0 until cols) safeSetCell(cursorRow, c2, TerminalCell(attrs = currentAttrs))
                }
            }
            'L' -> { // IL — insert lines
                val n = csiParam(args, 0)
                insertLines(n)
            }
            'M' -> { // DL — delete lines
                val n = csiParam(args, 0)
                deleteLines(n)
            }
            'P' -> { // DCH — delete characters
                val n = csiParam(args, 0)
                // Pulls the cells n columns to the right leftward and blanks the vacated tail. For
                // example, with 10 columns, cursor 3 and n 2, cells 5..9 move to 3..7 and cells
                // 8..9 become blank. With n 0 the row is left unchanged.
                safeGetRow(cursorRow)?.let { row ->
                    for (i in cursorCol until cols) {
                        row[i] = if (i + n < cols && i + n in row.indices) row[i + n] else TerminalCell(attrs = currentAttrs)
                    }
                }
            }
            '@' -> { // ICH — insert characters
                val n = csiParam(args, 0)
                safeGetRow(cursorRow)?.let { row ->
                    if (cursorCol + n <= cols - 1) {
                        for (i in cols - 1 downTo cursorCol + n) {
                            if (i in row.indices && i - n in row.indices) {
                                row[i] = row[i - n]
                            }
                        }
                    }
                    for (i in cursorCol until minOf(cursorCol + n, cols)) {
                        if (i in row.indices) {
                            row[i] = TerminalCell(attrs = currentAttrs)
                        }
                    }
                }
            }
            'X' -> { // ECH — erase characters
                val n = csiParam(args, 0)
                // Blanks n cells starting at the cursor, stops at the right edge, and leaves the
                // cursor where it is.
                for (i in cursorCol until minOf(cursorCol + n, cols)) {
                    safeSetCell(cursorRow, i, TerminalCell(attrs = currentAttrs))
                }
            }
            'S' -> { // SU — scroll up
                scrollUp(csiParam(args, 0))
            }
            'T' -> { // SD — scroll down
                scrollDown(csiParam(args, 0))
            }
            'd' -> { // VPA — line position absolute
                cursorRow = minOf(rows - 1, maxOf(0, csiParam(args, 0) - 1))
                wrapPending = false
            }
            'r' -> { // DECSTBM — set scroll region
                // Parameters are 1-based. For example, ESC[5;20r sets the region to rows 4..19,
                // and ESC[r resets it to 0..rows-1. The cursor then returns to the region top
                // (origin mode) or to the home position.
                scrollTop = maxOf(0, csiParam(args, 0) - 1)
                scrollBottom = minOf(rows - 1, csiParam(args, 1, rows) - 1)
                cursorRow = if (originMode) scrollTop else 0
                cursorCol = 0
                wrapPending = false
            }
            'm' -> { // SGR — set graphic rendition (colors/attrs)
                processSgr(args)
            }
            'h' -> { // Set mode
                // Without '?', only parameter 4 (insert/replace mode) is recognised.
                if (isPrivate) {
                    setPrivateMode(args, true)
                } else if ("4" in args) {
                    insertMode = true // IRM
                }
            }
            'l' -> { // Reset mode
                if (isPrivate) {
                    setPrivateMode(args, false)
                } else if ("4" in args) {
                    insertMode = false
                }
            }
            'c' -> { /* Device Attributes — ignore */ }
            'n' -> { /* Device Status Report — ignore */ }
            't' -> { /* Window manipulation — ignore */ }
            'b' -> { // REP — repeat last char
                // Repeats the char in the cell left of the cursor, or the cell at column 0 when
                // the cursor is at column 0. The count is capped at one full screen of cells.
                val n = csiParam(args, 0)
                val lastChar = safeGetCell(cursorRow, maxOf(cursorCol - 1, 0))?.char ?: " "
                repeat(minOf(n, rows * cols)) { putChar(lastChar) }
            }
            else -> { /* Unknown CSI — ignore */ }
        }
    }

    /**
     * The default applies only when the field is missing or not a number, including "". An
     * explicit "0" returns 0.
     */
    private fun csiParam(args: List<String>, index: Int, default: Int = 1): Int {
        return args.getOrNull(index)?.toIntOrNull() ?: default
    }

    /**
     * An empty parameter list resets the attributes. Otherwise the codes are applied left to
     * right, unknown codes are skipped, and an empty or non-numeric field counts as 0, which is a
     * reset.
     */
    private fun processSgr(args: List<String>) {
        if (args.isEmpty() || (args.size == 1 && args[0].isBlank())) {
            currentAttrs = CellAttributes()
            return
        }
        var i = 0
        while (i < args.size) {
            val p = args[i].toIntOrNull() ?: 0
            when {
                p == 0 -> currentAttrs = CellAttributes() // Reset
                p == 1 -> currentAttrs = currentAttrs.copy(bold = true)
                p == 2 -> currentAttrs = currentAttrs.copy(dim = true)
                p == 3 -> currentAttrs = currentAttrs.copy(italic = true)
                p == 4 -> currentAttrs = currentAttrs.copy(underline = true)
                p == 5 || p == 6 -> currentAttrs = currentAttrs.copy(blink = true)
                p == 7 -> currentAttrs = currentAttrs.copy(inverse = true)
                p == 8 -> currentAttrs = currentAttrs.copy(hidden = true)
                p == 9 -> currentAttrs = currentAttrs.copy(strikethrough = true)
                p == 21 || p == 22 -> currentAttrs = currentAttrs.copy(bold = false, dim = false)
                p == 23 -> currentAttrs = currentAttrs.copy(italic = false)
                p == 24 -> currentAttrs = currentAttrs.copy(underline = false)
                p == 25 -> currentAttrs = currentAttrs.copy(blink = false)
                p == 27 -> currentAttrs = currentAttrs.copy(inverse = false)
                p == 28 -> currentAttrs = currentAttrs.copy(hidden = false)
                p == 29 -> currentAttrs = currentAttrs.copy(strikethrough = false)
                // Foreground colors 30-37
                p in 30..37 -> currentAttrs = currentAttrs.copy(fg = AnsiColor.standardColors[p - 30 + if (currentAttrs.bold) 8 else 0])
                // Extended foreground
                p == 38 -> {
                    // On success, i jumps past the consumed fields and continue skips the i++
                    // below. For example, in "38;5;196;1", i becomes 3 and the 1 is then read as
                    // bold.
                    val colorResult = parseExtendedColor(args, i + 1)
                    if (colorResult != null) {
                        currentAttrs = currentAttrs.copy(fg = colorResult.first)
                        i = colorResult.second
                        continue
                    }
                }
                p == 39 -> currentAttrs = currentAttrs.copy(fg = AnsiColor.defaultForeground)
                // Background colors 40-47
                p in 40..47 -> currentAttrs = currentAttrs.copy(bg = AnsiColor.standardColors[p - 40])
                // Extended background
                p == 48 -> {
                    val colorResult = parseExtendedColor(args, i + 1)
                    if (colorResult != null) {
                        currentAttrs = currentAttrs.copy(bg = colorResult.first)
                        i = colorResult.second
                        continue
                    }
                }
                p == 49 -> currentAttrs = currentAttrs.copy(bg = AnsiColor.defaultBackground)
                // Bright foreground 90-97
                p in 90..97 -> currentAttrs = currentAttrs.copy(fg = AnsiColor.standardColors[p - 90 + 8])
                // Bright background 100-107
                p in 100..107 -> currentAttrs = currentAttrs.copy(bg = AnsiColor.standardColors[p - 100 + 8])
            }
            i++
        }
    }

    /**
     * Parse 38;5;N (256 color) or 38;2;R;G;B (true color).
     * Returns Pair(color, nextIndex) or null.
     */
    private fun parseExtendedColor(args: List<String>, startIndex: Int): Pair<Color, Int>? {
        // startIndex points at the mode field right after 38 or 48.
        if (startIndex >= args.size) return null
        val mode = args[startIndex].toIntOrNull() ?: return null
        return when (mode) {
            5 -> { // 256 color
                if (startIndex + 1 < args.size) {
                    // A non-numeric palette index falls back to 0.
                    val idx = args[startIndex + 1].toIntOrNull() ?: 0
                    Pair(AnsiColor.color256(idx), startIndex + 2)
                } else null
            }
            2 -> { // True color RGB
                // All three components must be present, or null is returned. Each is clamped to
                // 0..255 and a non-numeric one becomes 0. For example, "2;300;-5;x" gives (255, 0,
                // 0).
                if (startIndex + 3 < args.size) {
                    val r = args[startIndex + 1].toIntOrNull()?.coerceIn(0, 255) ?: 0
                    val g = args[startIndex + 2].toIntOrNull()?.coerceIn(0, 255) ?: 0
                    val b = args[startIndex + 3].toIntOrNull()?.coerceIn(0, 255) ?: 0
                    Pair(Color(r, g, b), startIndex + 4)
                } else null
            }
            else -> null
        }
    }

    /**
     * Each numeric argument is applied in order, so ESC[?25;1049h both shows the cursor and
     * switches screens. Non-numeric arguments are skipped.
     */
    private fun setPrivateMode(args: List<String>, enable: Boolean) {
        for (arg in args) {
            when (arg.toIntOrNull() ?: continue) {
                1 -> applicationCursorKeys = enable
                6 -> {
                    // Changing origin mode homes the cursor: to the region top when enabled, to
                    // 0,0 when disabled.
                    originMode = enable
                    cursorRow = if (enable) scrollTop else 0
                    cursorCol = 0
                }
                7 -> autoWrapMode = enable
                12 -> { /* cursor blink — ignore */ }
                25 -> isCursorVisible = enable
                47 -> { if (enable) enterAltScreen() else exitAltScreen() }
                1000, 1002, 1003, 1006, 1015 -> { /* Mouse modes — ignore */ }
                1047 -> { if (enable) enterAltScreen() else exitAltScreen() }
                1048 -> { if (enable) { savedCursorRow = cursorRow; savedCursorCol = cursorCol; savedAttrs = currentAttrs } else { cursorRow = savedCursorRow.coerceIn(0, rows-1); cursorCol = savedCursorCol.coerceIn(0, cols-1); currentAttrs = savedAttrs } }
                // The cursor is saved before switching to the alternate screen and restored only
                // after switching back, so the restored position applies to the main screen.
                1049 -> { if (enable) { savedCursorRow = cursorRow; savedCursorCol = cursorCol; savedAttrs = currentAttrs; enterAltScreen() } else { exitAltScreen(); cursorRow = savedCursorRow.coerceIn(0, rows-1); cursorCol = savedCursorCol.coerceIn(0, cols-1); currentAttrs = savedAttrs } }
            }
        }
    }

    // OSC handling
    private fun processOsc(c: Char) {
        // An OSC string ends on BEL or on ESC. Until then, characters go into oscBuffer up to the
        // length cap.
        when {
            c == '\u0007' -> { // BEL terminates OSC
                handleOsc(oscBuffer.toString())
                parseState = ParseState.NORMAL
            }
            c == '\u001b' -> { // ST (ESC \) — the trailing '\' is consumed by the escape parser
                // The OSC is executed as soon as the ESC arrives, before the backslash that
                // follows it.
                handleOsc(oscBuffer.toString())
                parseState = ParseState.ESCAPE
                escBuffer.clear()
            }
            c == '\\' -> {
                // Could be ST
                if (oscBuffer.isNotEmpty() && oscBuffer.last() == '\u001b') {
                    oscBuffer.deleteCharAt(oscBuffer.length - 1)
                    handleOsc(oscBuffer.toString())
                    parseState = ParseState.NORMAL
                } else {
                    if (oscBuffer.length < maxSequenceLength) oscBuffer.append(c)
                }
            }
            else -> if (oscBuffer.length < maxSequenceLength) oscBuffer.append(c)
        }
    }

    private fun handleOsc(data: String) {
        // The text before the first ';' must be a number. For example, "0;build log" passes "build
        // log" to onTitleChanged. Codes other than 0 and 2 are ignored.
        val semicolon = data.indexOf(';')
        if (semicolon < 0) return
        val code = data.substring(0, semicolon).toIntOrNull() ?: return
        val param = data.substring(semicolon + 1)
        when (code) {
            // The callback runs synchronously on the thread calling process, while the lock is
            // held.
            0, 2 -> onTitleChanged?.invoke(param) // Set window title
        }
    }

    // DCS handling
    private fun processDcs(c: Char) {
        // The DCS content is never read; the buffer only keeps the last char so the terminator can
        // be detected. Unlike OSC, ESC is appended here, so ESC followed by '\' closes the string.
        if (c == '\\' && oscBuffer.isNotEmpty() && oscBuffer.last() == '\u001b') {
            parseState = ParseState.NORMAL
            oscBuffer.clear()
        } else {
            if (oscBuffer.length >= maxSequenceLength) oscBuffer.setLength(0)
            oscBuffer.append(c)
        }
    }

    // Scroll region operations
    private fun lineFeed() {
        // With region 0..9 on 24 rows: at row 9 the region scrolls; at row 15, below the region,
        // the cursor moves to 16; at row 23 nothing happens.
        if (cursorRow == scrollBottom) {
            scrollUp(1)
        } else if (cursorRow < rows - 1) {
            cursorRow++
        }
    }

    private fun reverseIndex() {
        // Mirror of lineFeed: at the region top the region scrolls down; elsewhere the cursor
        // moves up unless it is already on row 0.
        if (cursorRow == scrollTop) {
            scrollDown(1)
        } else if (cursorRow > 0) {
            cursorRow--
        }
    }

    private fun scrollUp(n: Int) {
        // The local reference keeps every iteration working on the same grid.
        val buf = screenBuffer // capture snapshot
        // Each iteration moves the region up by one row and puts a blank row, with only the
        // current background, at scrollBottom. A very large n is capped at rows + maxScrollback
        // iterations.
        repeat(minOf(n, rows + maxScrollback)) {
            if (scrollTop in buf.indices) {
                // Save top line to scrollback (only for main screen, scroll region starts at top)
                if (!isAltScreen && scrollTop == 0) {
                    // The stored line is a copy of the row array, so later writes to the grid do
                    // not reach it. The cell objects themselves are shared.
                    scrollback.add(buf[scrollTop].copyOf())
                    if (scrollback.size > maxScrollback) {
                        scrollback.removeAt(0)
                    }
                }
                // Move lines up: target index goes from scrollTop to scrollBottom-1
                val endIdx = minOf(scrollBottom, buf.size - 1)
                for (row in scrollTop until endIdx) {
                    buf[row] = buf[row + 1]
                }
                // Clear the scroll bottom line
                if (scrollBottom in buf.indices) {
                    buf[scrollBottom] = Array(cols) { TerminalCell(attrs = CellAttributes(bg = currentAttrs.bg)) }
                }
            }
        }
    }

    private fun scrollDown(n: Int) {
        val buf = screenBuffer
        // Rows pushed past scrollBottom are dropped; nothing is taken back from scrollback.
        repeat(minOf(n, rows)) {
            val endIdx = minOf(scrollBottom, buf.size - 1)
            for (row in endIdx downTo scrollTop + 1) {
                buf[row] = buf[row - 1]
            }
            if (scrollTop in buf.indices) {
                buf[scrollTop] = Array(cols) { TerminalCell(attrs = CellAttributes(bg = currentAttrs.bg)) }
            }
        }
    }

    private fun insertLines(n: Int) {
        // The operation works only when the cursor is inside the scroll region.
        if (cursorRow < scrollTop || cursorRow > scrollBottom) return
        val buf = screenBuffer
        // For example, with cursor 5, bottom 9 and n 2: old rows 5..7 end up at 7..9, old rows 8
        // and 9 are lost, and rows 5 and 6 become blank.
        repeat(minOf(n, rows)) {
            val endIdx = minOf(scrollBottom, buf.size - 1)
            for (row in endIdx downTo cursorRow + 1) {
                buf[row] = buf[row - 1]
            }
            if (cursorRow in buf.indices) {
                buf[cursorRow] = Array(cols) { TerminalCell(attrs = CellAttributes(bg = currentAttrs.bg)) }
            }
        }
    }

    private fun deleteLines(n: Int) {
        // The operation works only when the cursor is inside the scroll region.
        if (cursorRow < scrollTop || cursorRow > scrollBottom) return
        val buf = screenBuffer
        // Rows below the cursor move up within the region, and a blank row enters at scrollBottom
        // each time; rows above the cursor stay put.
        repeat(minOf(n, rows)) {
            val endIdx = minOf(scrollBottom, buf.size - 1)
            for (row in cursorRow until endIdx) {
                buf[row] = buf[row + 1]
            }
            if (scrollBottom in buf.indices) {
                buf[scrollBottom] = Array(cols) { TerminalCell(attrs = CellAttributes(bg = currentAttrs.bg)) }
            }
        }
    }

    private fun clearRange(startRow: Int, startCol: Int, endRow: Int, endCol: Int) {
        // Clears a span in reading order, not a rectangle. For example, clearRange(2, 5, 4, 3)
        // clears row 2 from col 5 to the end, all of row 3, and row 4 cols 0..3.
        for (r in startRow..minOf(endRow, rows - 1)) {
            val sc = if (r == startRow) startCol else 0
            val ec = if (r == endRow) endCol else cols - 1
            for (c in sc..minOf(ec, cols - 1)) {
                safeSetCell(r, c, TerminalCell(attrs = CellAttributes(bg = currentAttrs.bg)))
            }
        }
    }

    // Alternate screen
    private fun enterAltScreen() {
        // A second enter while already on the alternate screen is ignored, so the saved main grid
        // is not overwritten.
        if (isAltScreen) return
        RemoteLogger.log("Term", "Enter alt screen")
        isAltScreen = true
        // The main grid is kept by reference and a fresh blank grid is shown. The cursor position
        // is not changed here.
        altScreenBuffer = screenBuffer
        screenBuffer = createBuffer(rows, cols)
        scrollTop = 0
        scrollBottom = rows - 1
    }

    private fun exitAltScreen() {
        if (!isAltScreen) return
        RemoteLogger.log("Term", "Exit alt screen")
        isAltScreen = false
        // Whatever was drawn on the alternate screen is discarded when switching back.
        altScreenBuffer?.let { screenBuffer = it }
        scrollTop = 0
        scrollBottom = rows - 1
        altScreenBuffer = null
    }

    private fun resetTerminal() {
        // Scrollback, the saved cursor and scrollOffset are left as they are.
        currentAttrs = CellAttributes()
        cursorRow = 0; cursorCol = 0
        scrollTop = 0; scrollBottom = rows - 1
        originMode = false
        autoWrapMode = true
        insertMode = false
        isCursorVisible = true
        applicationCursorKeys = false
        wrapPending = false
        screenBuffer = createBuffer(rows, cols)
        // When the reset happens on the alternate screen, the stored main grid is dropped, so the
        // new blank grid becomes the main screen.
        if (isAltScreen) { altScreenBuffer = null; isAltScreen = false }
    }

    fun resize(newCols: Int, newRows: Int) {
        // These early returns run outside the lock; the copy below runs inside it.
        if (newCols == cols && newRows == rows) return
        if (newCols <= 0 || newRows <= 0) return
        RemoteLogger.log("Term", "Resize: ${newCols}x${newRows}")
        synchronized(lock) {
            // Existing cells are copied into the top-left overlap without reflowing text. For
            // example, going from 80x24 to 100x20 copies rows 0..19 and cols 0..79, drops rows
            // 20..23, and moves a cursor on row 23 up to row 19.
            val newBuf = createBuffer(newRows, newCols)
            val old = screenBuffer
            for (r in 0 until minOf(old.size, newRows)) {
                for (c in 0 until minOf(old[r].size, newCols)) {
                    newBuf[r][c] = old[r][c]
                }
            }
            screenBuffer = newBuf
            // The main screen kept behind the alternate one takes the new size as well, so it fits
            // the grid when it is put back.
            altScreenBuffer = altScreenBuffer?.let { saved ->
                createBuffer(newRows, newCols).also { buf ->
                    for (r in 0 until minOf(saved.size, newRows)) saved[r].copyInto(buf[r], endIndex = minOf(saved[r].size, newCols))
                }
            }
            cols = newCols; rows = newRows
            cursorRow = minOf(cursorRow, rows - 1)
            cursorCol = minOf(cursorCol, cols - 1)
            // The scroll region is reset to the whole new screen, and any custom region is lost.
            scrollTop = 0; scrollBottom = rows - 1
        }
        version++
    }

    // Access methods for rendering — snapshot copies to avoid reading stale/null rows
    fun getRow(row: Int): Array<TerminalCell> = synchronized(lock) {
        // A row outside the grid yields a blank row of the current width instead of null. The copy
        // is of the row array only; the cells are shared.
        screenBuffer.getOrNull(row)?.copyOf() ?: Array(cols) { TerminalCell() }
    }

    fun getScrollbackRow(offset: Int): Array<TerminalCell>? = synchronized(lock) {
        // Offset 0 is the newest stored line. For example, with 100 lines, offset 0 reads index
        // 99, and offset 100 gives -1, which returns null.
        val idx = scrollback.size - 1 - offset
        if (idx in scrollback.indices) scrollback[idx].copyOf() else null
    }

    fun getScrollbackSize(): Int = synchronized(lock) { scrollback.size }

    /**
     * This is a plain read and does not take the lock.
     */
    fun isApplicationCursorKeys(): Boolean = applicationCursorKeys

    // Key sequences to send: arrows are ESC O A-D in application cursor-keys mode, ESC [ A-D
    // otherwise. Backspace and Delete both send DEL (0x7F).
    fun getArrowKeyUp(): ByteArray = arrowKey('A')
    fun getArrowKeyDown(): ByteArray = arrowKey('B')
    fun getArrowKeyRight(): ByteArray = arrowKey('C')
    fun getArrowKeyLeft(): ByteArray = arrowKey('D')
    fun getTab(): ByteArray = byteArrayOf(0x09)
    fun getEscape(): ByteArray = byteArrayOf(0x1B)
    fun getDeleteKey(): ByteArray = byteArrayOf(0x7F)
    /**
     * Home, End, Page Up and Page Down send the same sequence in both cursor-keys modes.
     */
    fun getHome(): ByteArray = "\u001b[H".toByteArray()
    fun getEnd(): ByteArray = "\u001b[F".toByteArray()
    fun getPageUp(): ByteArray = "\u001b[5~".toByteArray()
    fun getPageDown(): ByteArray = "\u001b[6~".toByteArray()

    private fun arrowKey(code: Char): ByteArray =
        (if (applicationCursorKeys) "\u001bO$code" else "\u001b[$code").toByteArray()

    fun scrollViewUp(lines: Int = 1) {
        synchronized(lock) {
            // The offset is clamped to the scrollback size. For example, with 50 stored lines,
            // offset 45 plus 10 gives 50.
            scrollOffset = minOf(scrollOffset + lines, scrollback.size)
        }
    }

    fun scrollViewDown(lines: Int = 1) {
        synchronized(lock) {
            // The offset never goes below 0, which is the live bottom view.
            scrollOffset = maxOf(scrollOffset - lines, 0)
        }
    }

    fun scrollToBottom() {
        // Jumps straight back to the live screen. Unlike the other scroll-view methods, this
        // assignment is made without taking the lock.
        scrollOffset = 0
    }
}
