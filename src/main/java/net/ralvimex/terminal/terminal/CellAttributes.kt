package net.ralvimex.terminal.terminal

import androidx.compose.ui.graphics.Color

/** The colours and SGR attributes of a cell. */
data class CellAttributes(
    val fg: Color = AnsiColor.defaultForeground,
    val bg: Color = AnsiColor.defaultBackground,
    val bold: Boolean = false,
    val dim: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val blink: Boolean = false,
    val inverse: Boolean = false,
    val hidden: Boolean = false,
    val strikethrough: Boolean = false,
) {
    /** Inverse swaps the colours. */
    val effectiveBg: Color get() = if (inverse) fg else bg

    /** Hidden text is drawn in the background colour; dim halves the foreground's brightness. */
    val effectiveFg: Color
        get() {
            if (hidden) return effectiveBg
            val color = if (inverse) bg else fg
            return if (dim) Color(color.red * 0.5f, color.green * 0.5f, color.blue * 0.5f, color.alpha) else color
        }
}
