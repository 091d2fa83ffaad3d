/*
 * Draws one horizontally scrollable row of tappable terminal keys: a Ctrl toggle, then four groups
 * of SpecialKey buttons with a thin divider before each group. On each tap, the bar plays a
 * keyboard-tap haptic on the hosting view if it is enabled, then passes the key to the caller
 * through onKey, or reports the Ctrl tap through onCtrlToggle. The bar holds no state of its own.
 * The Ctrl highlight comes only from ctrlActive, so the caller must change that value after
 * onCtrlToggle for the button to change colour. KeyButton draws every button and Divider draws
 * every separator.
 */
package net.ralvimex.terminal.ui.terminal

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier goes first in the chain, so any size or offset it sets applies to the
 * whole bar, including the background and the scroll area.
 */
@Composable
fun KeyboardAccessoryBar(
    ctrlActive: Boolean,
    hapticEnabled: Boolean,
    onKey: (SpecialKey) -> Unit,
    onCtrlToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The view is read once during composition so each click lambda can call performHapticFeedback
    // on it. Each lambda checks hapticEnabled as it was captured at the latest composition.
    val view = LocalView.current

    // Key groups, each followed by a visual separator
    val primaryKeys = listOf(SpecialKey.Escape, SpecialKey.Tab, SpecialKey.CtrlC, SpecialKey.CtrlD, SpecialKey.CtrlZ)
    // List order is screen order from left to right, so the arrows read Left, Down, Up, Right.
    val arrowKeys = listOf(SpecialKey.Left, SpecialKey.Down, SpecialKey.Up, SpecialKey.Right)
    val extraKeys = listOf(SpecialKey.CtrlA, SpecialKey.CtrlE, SpecialKey.CtrlL, SpecialKey.CtrlR, SpecialKey.Home, SpecialKey.End, SpecialKey.PageUp, SpecialKey.PageDown, SpecialKey.Delete)
    val symbolKeys = listOf(SpecialKey.Pipe, SpecialKey.Tilde, SpecialKey.Backtick, SpecialKey.Dash, SpecialKey.Slash, SpecialKey.Backslash, SpecialKey.Underscore)

    // The background comes before horizontalScroll, so the dark fill spans the visible width and
    // stays still while the keys scroll. The padding comes after horizontalScroll, so the 4dp
    // inset scrolls with the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF1C1C1E))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Ctrl toggle
        KeyButton(
            label = "Ctrl",
            isActive = ctrlActive,
            onClick = {
                if (hapticEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onCtrlToggle()
            }
        )

        Divider()

        // Each lambda plays the haptic before calling onKey, so the feedback fires before whatever
        // the caller does with the key.
        primaryKeys.forEach { key ->
            KeyButton(
                label = key.label,
                onClick = {
                    if (hapticEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey(key)
                }
            )
        }

        Divider()

        arrowKeys.forEach { key ->
            KeyButton(
                label = key.label,
                onClick = {
                    if (hapticEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey(key)
                }
            )
        }

        Divider()

        extraKeys.forEach { key ->
            KeyButton(
                label = key.label,
                onClick = {
                    if (hapticEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey(key)
                }
            )
        }

        Divider()

        symbolKeys.forEach { key ->
            KeyButton(
                label = key.label,
                onClick = {
                    if (hapticEnabled) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey(key)
                }
            )
        }
    }
}

/**
 * isActive defaults to false, so only the Ctrl button can be highlighted. When active, the button
 * is green with black text; otherwise it is dark grey with white text.
 */
@Composable
private fun KeyButton(
    label: String,
    isActive: Boolean = false,
    onClick: () -> Unit
) {
    // The 2dp outer padding comes before clickable, so the gaps between buttons do not respond to
    // taps. clip comes before background and clickable, so the fill and the ripple both follow the
    // 5dp corners. The 10x8dp inner padding sits inside the clickable area and enlarges the tap
    // target.
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (isActive) Color(0xFF00AA00) else Color(0xFF333333))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (isActive) Color.Black else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun Divider() {
    // The separator is a 1dp by 24dp grey bar with 4dp of space on each side, and it is not
    // clickable.
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(24.dp)
            .background(Color(0xFF4D4D4D))
    )
}
