package net.ralvimex.terminal.terminal

/**
 * One character cell of the grid. A blank cell is a space with default attributes. The character is
 * a String, so that one above U+FFFF (two chars) fits in a cell.
 */
data class TerminalCell(
    val char: String = " ",
    val attrs: CellAttributes = CellAttributes(),
)
