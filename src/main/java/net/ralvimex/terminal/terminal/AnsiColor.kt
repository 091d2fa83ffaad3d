/*
 * Maps xterm colour numbers to Compose colours and holds the named terminal schemes.
 */
package net.ralvimex.terminal.terminal

import androidx.compose.ui.graphics.Color

/** The xterm colour palette and the terminal's colour schemes. */
object AnsiColor {
    /** The 16 ANSI colours: 0-7 normal, 8-15 bright. */
    val standardColors: List<Color> = listOf(
        Color(0xFF000000), Color(0xFFCD0000), Color(0xFF00CD00), Color(0xFFCDCD00),
        Color(0xFF0000EE), Color(0xFFCD00CD), Color(0xFF00CDCD), Color(0xFFE5E5E5),
        Color(0xFF7F7F7F), Color(0xFFFF0000), Color(0xFF00FF00), Color(0xFFFFFF00),
        Color(0xFF5C5CFF), Color(0xFFFF00FF), Color(0xFF00FFFF), Color(0xFFFFFFFF),
    )

    val defaultForeground = Color(0xFFE5E5E5)
    val defaultBackground = Color(0xFF000000)

    /** 0-15 the standard colours, 16-231 the 6x6x6 cube, 232-255 the grey ramp. */
    fun color256(index: Int): Color {
        // Out-of-range indexes are clamped, so -1 gives black and 300 gives index 255.
        val i = index.coerceIn(0, 255)
        return when {
            i < 16 -> standardColors[i]
            i < 232 -> {
                // n splits into base-6 digits for red, green and blue. For example, 196 gives n
                // 180, so red 5, green 0 and blue 0, which is (255, 0, 0).
                val n = i - 16
                Color(cubeLevel(n / 36), cubeLevel(n / 6 % 6), cubeLevel(n % 6))
            }
            else -> {
                // Greys step by 10: 232 gives 8 and 255 gives 238.
                val grey = 8 + (i - 232) * 10
                Color(grey, grey, grey)
            }
        }
    }

    /**
     * Steps 0 to 5 give levels 0, 95, 135, 175, 215 and 255.
     */
    private fun cubeLevel(step: Int): Int = if (step == 0) 0 else 55 + step * 40

    data class ColorScheme(val background: Color, val cursor: Color)

    /**
     * linkedMapOf keeps insertion order, so iteration lists default, solarized, dracula.
     */
    val schemes: Map<String, ColorScheme> = linkedMapOf(
        "default" to ColorScheme(background = Color(0xFF000000), cursor = Color(0xFF00FF00)),
        "solarized" to ColorScheme(background = Color(0xFF002B36), cursor = Color(0xFF93A1A1)),
        "dracula" to ColorScheme(background = Color(0xFF282A36), cursor = Color(0xFFF8F8F2)),
    )
}
