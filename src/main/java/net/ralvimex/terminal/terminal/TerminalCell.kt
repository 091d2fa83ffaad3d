package net.ralvimex.terminal.terminal

/** One character cell of the grid. A blank cell is a space with default attributes. */
data class TerminalCell(
    val char: Char = ' ',
    val attrs: CellAttributes = CellAttributes(),
)
