/*
 * Shows the terminal settings as a dialog filling the screen, with one row per setting.
 * SettingsScreen reads every value once into local Compose state. Each control's callback updates
 * that local state, so the row redraws, and also assigns the same value to the TerminalSettings
 * object. Three private row builders draw the controls: a stepper for numbers, a chip group for
 * choices and a switch for flags. They only report clicks, so the caller's lambdas do all clamping
 * and saving.
 */
package net.ralvimex.terminal.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import net.ralvimex.terminal.terminal.AnsiColor

/**
 * Full-screen settings over the terminal. Each change is written to TerminalSettings at once; the
 * terminal screen re-reads them in onClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one settings object across recompositions, so getInstance runs only when the
    // screen enters composition.
    val settings = remember { TerminalSettings.getInstance(context) }
    // These states are seeded from the stored values only on first composition. After that only
    // this screen's controls change them, so a setting changed elsewhere while the dialog is open
    // is not shown.
    var fontSize by remember { mutableFloatStateOf(settings.fontSize) }
    var fontWeight by remember { mutableStateOf(settings.fontWeight) }
    var colorScheme by remember { mutableStateOf(settings.colorScheme) }
    var keepAliveInterval by remember { mutableIntStateOf(settings.keepAliveInterval) }
    var hapticFeedback by remember { mutableStateOf(settings.hapticFeedback) }
    var showKeyboardAccessory by remember { mutableStateOf(settings.showKeyboardAccessory) }
    var keepScreenOn by remember { mutableStateOf(settings.keepScreenOn) }

    // With usePlatformDefaultWidth off, fillMaxSize below covers the whole screen. Back presses
    // and outside taps reach the same onClose as the close button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            TopAppBar(
                title = { Text("Settings", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close settings", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
            // Only the rows scroll. The top bar stays fixed when the rows are taller than the
            // screen.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Font size steps by 1 within 8..32. At 8, minus computes 7 and clamps back to 8,
                // so the unchanged value is stored again. The label truncates with toInt, so 12.0
                // shows as "12 sp".
                StepperRow("Font size", "${fontSize.toInt()} sp",
                    onMinus = { fontSize = (fontSize - 1f).coerceAtLeast(8f); settings.fontSize = fontSize },
                    onPlus = { fontSize = (fontSize + 1f).coerceAtMost(32f); settings.fontSize = fontSize })
                ChoiceRow("Font weight", listOf("regular", "bold"), fontWeight) { fontWeight = it; settings.fontWeight = it }
                // The chips follow the key order of AnsiColor.schemes. If the stored scheme
                // matches no key, no chip shows as selected.
                ChoiceRow("Colour scheme", AnsiColor.schemes.keys.toList(), colorScheme) { colorScheme = it; settings.colorScheme = it }
                // The interval moves in 5-second steps within 5..300. A stored 7 becomes 5 on
                // minus, since 2 is clamped up, and 298 becomes 300 on plus instead of 303.
                StepperRow("Keep-alive interval", "$keepAliveInterval s",
                    onMinus = { keepAliveInterval = (keepAliveInterval - 5).coerceAtLeast(5); settings.keepAliveInterval = keepAliveInterval },
                    onPlus = { keepAliveInterval = (keepAliveInterval + 5).coerceAtMost(300); settings.keepAliveInterval = keepAliveInterval })
                // Each switch writes the new flag to local state and to settings in the same
                // callback, so the screen and the stored value stay equal.
                SwitchRow("Haptic feedback", hapticFeedback) { hapticFeedback = it; settings.hapticFeedback = it }
                SwitchRow("Keyboard accessory bar", showKeyboardAccessory) { showKeyboardAccessory = it; settings.showKeyboardAccessory = it }
                SwitchRow("Keep screen on", keepScreenOn) { keepScreenOn = it; settings.keepScreenOn = it }
            }
        }
    }
}

/**
 * The label's weight(1f) takes all spare width and pushes the minus button, value and plus button
 * to the right edge. This row does no clamping; it only forwards clicks.
 */
@Composable
private fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        IconButton(onClick = onMinus) { Icon(Icons.Default.Remove, contentDescription = "Decrease $label", tint = Color.White) }
        Text(value, color = Color(0xFF00FF00))
        IconButton(onClick = onPlus) { Icon(Icons.Default.Add, contentDescription = "Increase $label", tint = Color.White) }
    }
}

/**
 * One chip is drawn per option, and a chip is selected when its text equals selected. Tapping the
 * chip that is already selected calls onSelect again with the same value.
 */
@Composable
private fun ChoiceRow(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(label, color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
            }
        }
    }
}

/**
 * The switch shows only the checked argument, so it moves only after the caller stores the new
 * value and the screen recomposes.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
