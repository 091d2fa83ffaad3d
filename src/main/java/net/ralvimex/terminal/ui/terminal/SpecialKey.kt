/*
 * Defines a fixed set of accessory-bar keys as singleton objects. Each object pairs the text shown
 * on the button with the exact string sent to the session when the key is tapped. Because the
 * class is sealed, a when over SpecialKey can be exhaustive.
 */
package net.ralvimex.terminal.ui.terminal

/** Special keys available in the keyboard accessory bar */
sealed class SpecialKey(val label: String, val sequence: String) {
    // Control row
    data object CtrlA : SpecialKey("^A", "\u0001")
    /**
     * A control code is the letter's position in the alphabet, so C is 3 and Z is 26 (0x1A).
     */
    data object CtrlC : SpecialKey("^C", "\u0003")
    data object CtrlD : SpecialKey("^D", "\u0004")
    data object CtrlE : SpecialKey("^E", "\u0005")
    data object CtrlZ : SpecialKey("^Z", "\u001A")
    /**
     * L is the 12th letter (0x0C) and R the 18th (0x12).
     */
    data object CtrlL : SpecialKey("^L", "\u000C")
    data object CtrlR : SpecialKey("^R", "\u0012")

    // Navigation
    data object Tab      : SpecialKey("Tab", "\t")
    data object Escape   : SpecialKey("Esc", "\u001B")
    /**
     * Arrow keys send ESC [ followed by one letter: Up A, Down B, Right C, Left D.
     */
    data object Up       : SpecialKey("▲", "\u001B[A")
    data object Down     : SpecialKey("▼", "\u001B[B")
    data object Left     : SpecialKey("◀", "\u001B[D")
    data object Right    : SpecialKey("▶", "\u001B[C")
    data object Home     : SpecialKey("Home", "\u001B[H")
    data object End      : SpecialKey("End", "\u001B[F")
    /**
     * Page keys and Delete use the ESC [ number ~ form rather than a trailing letter.
     */
    data object PageUp   : SpecialKey("PgUp", "\u001B[5~")
    data object PageDown : SpecialKey("PgDn", "\u001B[6~")
    data object Delete   : SpecialKey("Del", "\u001B[3~")

    // Symbols
    data object Pipe       : SpecialKey("|", "|")
    data object Tilde      : SpecialKey("~", "~")
    /**
     * In both places "\\" is a single backslash character.
     */
    data object Backslash  : SpecialKey("\\", "\\")
    data object Backtick   : SpecialKey("`", "`")
    data object Slash      : SpecialKey("/", "/")
    data object Dash       : SpecialKey("-", "-")
    data object Underscore : SpecialKey("_", "_")
}
