/*
 * Renders a terminal emulator's character grid on a Compose Canvas, deriving the grid's column and
 * row counts from the canvas size and monospace glyph metrics. Each recomposition reads cursor,
 * scroll and row state from the emulator, and the draw pass fills the screen from scrollback rows,
 * live rows, or both. The draw pass writes the measured canvas size back into state, which yields
 * new cols and rows and reports them through onSizeChanged. Vertical drags scroll the view through
 * history by whole lines, and a tap returns it to the bottom.
 */
package net.ralvimex.terminal.ui.terminal

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import net.ralvimex.terminal.terminal.AnsiColor
import net.ralvimex.terminal.terminal.TerminalCell
import net.ralvimex.terminal.terminal.TerminalEmulator

@Composable
fun TerminalView(
    emulator: TerminalEmulator,
    fontSize: Float,
    colorSchemeName: String,
    fontWeight: String,
    onSizeChanged: (cols: Int, rows: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Reading the version makes this composable recompose on emulator updates
    @Suppress("UNUSED_VARIABLE")
    val version = emulator.version
    val cursorRow = emulator.cursorRow
    val cursorCol = emulator.cursorCol
    val cursorVisible = emulator.isCursorVisible
    val scrollOffset = emulator.scrollOffset
    val emulatorRows = emulator.rows

    // An unknown scheme name falls back to the "default" entry; the non-null assertion throws if
    // that entry is also absent.
    val colorScheme = AnsiColor.schemes[colorSchemeName] ?: AnsiColor.schemes["default"]!!

    val typefaceStyle = if (fontWeight == "bold") Typeface.BOLD else Typeface.NORMAL
    // The Paint object survives recompositions, but its typeface, size and anti-aliasing are
    // reapplied on every pass so font changes take effect.
    val textPaint = remember { Paint() }
    textPaint.typeface = Typeface.create(Typeface.MONOSPACE, typefaceStyle)
    val fontSizePx = with(density) { fontSize.sp.toPx() }
    textPaint.textSize = fontSizePx
    textPaint.isAntiAlias = true

    // The width of "M" serves as the width of every cell, which holds because the typeface is
    // monospace.
    val charWidth = textPaint.measureText("M")
    val fontMetrics = textPaint.fontMetrics
    // Ascent is negative, so the height spans from the top of the tallest glyph to the bottom of
    // the lowest; baseline is the offset from a row's top to where text sits.
    val charHeight = fontMetrics.descent - fontMetrics.ascent
    val baseline = -fontMetrics.ascent

    val canvasWidth = remember { mutableFloatStateOf(0f) }
    val canvasHeight = remember { mutableFloatStateOf(0f) }

    // For example, a 1080-pixel-wide canvas with 27-pixel cells gives 40 columns; zero metrics
    // fall back to 80 by 24.
    val cols = if (charWidth > 0) (canvasWidth.floatValue / charWidth).toInt().coerceAtLeast(1) else 80
    val rows = if (charHeight > 0) (canvasHeight.floatValue / charHeight).toInt().coerceAtLeast(1) else 24

    // Nothing is reported until the canvas has been measured.
    val measured = canvasWidth.floatValue > 0 && canvasHeight.floatValue > 0
    // Keyed only on cols and rows, so the callback fires once per distinct grid size rather than
    // on every recomposition.
    LaunchedEffect(cols, rows) {
        if (measured) {
            onSizeChanged(cols, rows)
        }
    }

    // Keeps the sub-line remainder of a drag, so slow movements still add up to a scroll.
    val dragAccumulator = remember { mutableFloatStateOf(0f) }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .pointerInput(emulator, charHeight) {
                detectDragGestures { _, dragAmount ->
                    dragAccumulator.floatValue += dragAmount.y
                    if (charHeight > 0) {
                        // With 40-pixel lines, an accumulated 95 pixels gives 2 lines and leaves
                        // 15; toInt truncates toward zero, so -95 gives -2 and leaves -15.
                        val linesToScroll = (dragAccumulator.floatValue / charHeight).toInt()
                        if (linesToScroll != 0) {
                            // Dragging downward, a positive y, moves the view back into history.
                            if (linesToScroll > 0) emulator.scrollViewUp(linesToScroll)
                            else emulator.scrollViewDown(-linesToScroll)
                            dragAccumulator.floatValue -= linesToScroll * charHeight
                        }
                    }
                }
            }
            .pointerInput(emulator) {
                detectTapGestures(
                    onTap = {
                        emulator.scrollToBottom()
                    }
                )
            }
    ) {
        // The size is written back from the draw pass, which recomposes with new cols and rows. On
        // the first composition the size is 0, so no grid size is reported until the first layout.
        canvasWidth.floatValue = size.width
        canvasHeight.floatValue = size.height

        if (charWidth <= 0 || charHeight <= 0) return@Canvas

        // This count can exceed the emulator's rows; rows without a source are skipped below.
        val visibleRows = (size.height / charHeight).toInt().coerceAtLeast(1)

        for (screenRow in 0 until visibleRows) {
            val y = screenRow * charHeight

            val actualRow: Array<TerminalCell>? = if (scrollOffset > 0) {
                // With scrollOffset 3, screen rows 0, 1 and 2 take scrollback indices 2, 1 and 0,
                // and screen row 3 shows live row 0, so index 0 sits just above the live screen.
                val scrollbackIndex = scrollOffset - screenRow - 1
                if (scrollbackIndex >= 0) {
                    emulator.getScrollbackRow(scrollbackIndex)
                } else {
                    val termRow = screenRow - scrollOffset
                    if (termRow in 0 until emulatorRows) emulator.getRow(termRow) else null
                }
            } else {
                if (screenRow < emulatorRows) emulator.getRow(screenRow) else null
            }

            if (actualRow == null) continue

            drawTerminalRow(actualRow, y, charWidth, charHeight, baseline, textPaint, colorScheme)

            // Draw cursor
            if (scrollOffset == 0 && screenRow == cursorRow && cursorVisible) {
                drawCursor(cursorCol, y, charWidth, charHeight, colorScheme.cursor)
            }
        }
    }
}

private fun DrawScope.drawTerminalRow(
    cells: Array<TerminalCell>,
    y: Float,
    charWidth: Float,
    charHeight: Float,
    baseline: Float,
    textPaint: Paint,
    colorScheme: AnsiColor.ColorScheme
) {
    for (col in cells.indices) {
        val cell = cells[col]
        val x = col * charWidth

        // Draw background
        val bg = cell.attrs.effectiveBg
        // The canvas background already paints the scheme background, so cells using it or the
        // default background need no rectangle.
        if (bg != AnsiColor.defaultBackground && bg != colorScheme.background) {
            drawRect(
                color = bg,
                topLeft = Offset(x, y),
                size = Size(charWidth, charHeight)
            )
        }

        // Draw character
        if (cell.char != " " && cell.char != "\u0000") {
            val fg = cell.attrs.effectiveFg
            // Compose channels run from 0 to 1 and are truncated to 0 to 255, so 0.5 becomes 127.
            textPaint.color = android.graphics.Color.argb(
                (fg.alpha * 255).toInt(),
                (fg.red * 255).toInt(),
                (fg.green * 255).toInt(),
                (fg.blue * 255).toInt()
            )
            // Apply per-cell bold/underline/strikethrough
            textPaint.isFakeBoldText = cell.attrs.bold
            textPaint.isUnderlineText = cell.attrs.underline
            textPaint.isStrikeThruText = cell.attrs.strikethrough
            drawContext.canvas.nativeCanvas.drawText(
                cell.char,
                x,
                y + baseline,
                textPaint
            )
            // Reset per-cell overrides
            textPaint.isUnderlineText = false
            textPaint.isStrikeThruText = false
            textPaint.isFakeBoldText = false
        }
    }
}

/**
 * Drawn after the row's text, with 0.7 alpha, so the glyph under the block stays visible.
 */
private fun DrawScope.drawCursor(
    col: Int,
    y: Float,
    charWidth: Float,
    charHeight: Float,
    cursorColor: Color
) {
    // Block cursor with slight transparency
    drawRect(
        color = cursorColor.copy(alpha = 0.7f),
        topLeft = Offset(col * charWidth, y),
        size = Size(charWidth, charHeight)
    )
}
