/*
 * Wraps Compose content in a fixed dark Material 3 theme and paints the system bars to match.
 * During real runs it sets the window bar colours after composition, then supplies the colour
 * scheme to everything inside the content lambda.
 */
package net.ralvimex.terminal.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// Ralvimex Terminal — pure dark hacker palette
private val GREEN = Color(0xFF00FF00)
private val GREEN_DIM = Color(0xFF00CC00)
private val GREEN_DARK = Color(0xFF003300)
private val CYAN = Color(0xFF00AAAA)
private val RED = Color(0xFFFF4444)
private val SURFACE_BLACK = Color(0xFF000000)
private val SURFACE_PANEL = Color(0xFF0D0D0D)

/**
 * The only scheme defined, so the app renders dark whatever the system setting is.
 */
private val DarkColorScheme = darkColorScheme(
    primary = GREEN,
    onPrimary = Color.Black,
    primaryContainer = GREEN_DARK,
    onPrimaryContainer = GREEN,
    secondary = GREEN_DIM,
    onSecondary = Color.Black,
    tertiary = CYAN,
    onTertiary = Color.Black,
    background = SURFACE_BLACK,
    onBackground = Color(0xFFE5E5E5),
    surface = SURFACE_PANEL,
    onSurface = Color(0xFFE5E5E5),
    surfaceVariant = Color(0xFF1A1A1A),
    onSurfaceVariant = Color(0xFFCCCCCC),
    error = RED,
    onError = Color.Black,
    outline = Color(0xFF333333)
)

@Composable
fun RalvimexTerminalTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Preview and layout tools run in edit mode, so the window changes are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colours are set again on
        // every recomposition.
        SideEffect {
            // If the view's context is not an Activity, nothing is changed.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            window.statusBarColor = SURFACE_BLACK.toArgb()
            window.navigationBarColor = SURFACE_BLACK.toArgb()
            // False keeps the status bar icons light, so they stay visible against the black bar.
            WindowCompat.getInsetsController(window, view)
                .isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(colorScheme = DarkColorScheme, content = content)
}
