/*
 * Shows one SSH session as a full-screen terminal: an emulator-backed TerminalView, a top bar with
 * connection status and a menu, an optional accessory bar of special keys, and a hidden one-dp
 * text field that catches all typed input. Keystrokes go from the text field's value changes, its
 * hardware key handler or the accessory bar straight to session.sendData as bytes, and each path
 * clears what it consumed. The Ctrl modifier lives in ctrlActive: the accessory bar toggles it,
 * and the next typed character or accessory key turns it off. Display settings are copied into
 * local state and re-read whenever the settings screen closes.
 */
package net.ralvimex.terminal.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.ralvimex.terminal.service.SSHSessionInfo
import net.ralvimex.terminal.service.SessionManager
import net.ralvimex.terminal.service.SessionState
import net.ralvimex.terminal.ui.settings.SettingsScreen
import net.ralvimex.terminal.ui.settings.TerminalSettings

/**
 * Terminal screen with keyboard accessory bar
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun TerminalScreen(
    session: SSHSessionInfo,
    sessionManager: SessionManager,
    onDisconnect: () -> Unit
) {
    val context = LocalContext.current
    // Kept with remember so the same settings object is reused across recompositions; onClose
    // below reads from it again.
    val settings = remember { TerminalSettings.getInstance(context) }
    val emulator = session.terminalEmulator
    // Delegated from the session's observable state, so the status dot and label in the top bar
    // recompose when the connection state changes.
    val sessionState by session.state
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    
    var showSettings by remember { mutableStateOf(false) }
    var showDisconnectDialog by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // Shared by the accessory bar, which toggles it, and the hidden text field, which reads and
    // clears it. Either one clears it after a single key, so it acts as a one-shot modifier.
    var ctrlActive by remember { mutableStateOf(false) }
    // The hidden field's content, reset to empty after every change so each edit carries only
    // newly typed text.
    var textFieldValue by remember { mutableStateOf(TextFieldValue("")) }
    
    // These values are read from settings once, when the screen first composes; later changes
    // reach them only through onClose below.
    var fontSize by remember { mutableFloatStateOf(settings.fontSize) }
    var colorScheme by remember { mutableStateOf(settings.colorScheme) }
    var fontWeight by remember { mutableStateOf(settings.fontWeight) }
    var showKeyboardAccessory by remember { mutableStateOf(settings.showKeyboardAccessory) }
    var hapticFeedback by remember { mutableStateOf(settings.hapticFeedback) }
    var keepScreenOn by remember { mutableStateOf(settings.keepScreenOn) }
    
    val view = LocalView.current
    
    // Keep screen on
    DisposableEffect(keepScreenOn) {
        // Re-runs whenever keepScreenOn changes. The view is the Activity's, shared with the other
        // screens, so the flag is cleared when this screen leaves.
        view.keepScreenOn = keepScreenOn
        // Compose also runs this before the effect re-runs for a new keepScreenOn value, so the
        // flag is cleared briefly and then set again from the new value.
        onDispose { view.keepScreenOn = false }
    }
    
    // Auto-focus and show keyboard on appear
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, so the keyboard opens without a tap. When
        // the Activity is recreated this can run before the field is laid out; requestFocus then
        // throws, and the keyboard opens on the next tap instead.
        try {
            focusRequester.requestFocus()
            keyboardController?.show()
        } catch (e: IllegalStateException) {}
    }
    
    // Composed in front of the terminal only while showSettings is true; the Settings item in the
    // menu sets it.
    if (showSettings) {
        // Closing settings copies every setting back into local state, which redraws TerminalView
        // with the new font and colors, shows or hides the accessory bar, and re-runs the
        // keepScreenOn effect when that value changed.
        SettingsScreen(
            onClose = {
                showSettings = false
                fontSize = settings.fontSize
                colorScheme = settings.colorScheme
                fontWeight = settings.fontWeight
                showKeyboardAccessory = settings.showKeyboardAccessory
                hapticFeedback = settings.hapticFeedback
                keepScreenOn = settings.keepScreenOn
                try {
                    // The settings screen takes focus away from the hidden field, so focus and the
                    // keyboard are requested again. Any exception is ignored, as in the launch
                    // effect.
                    focusRequester.requestFocus()
                    keyboardController?.show()
                } catch (e: Exception) {}
            }
        )
    }
    
    if (showDisconnectDialog) {
        // Confirming closes the session through sessionManager first and then calls onDisconnect
        // so the caller can leave this screen. Dismissing or Cancel only hides the dialog.
        AlertDialog(
            onDismissRequest = { showDisconnectDialog = false },
            title = { Text("Disconnect", color = Color.White) },
            text = { Text("Are you sure you want to disconnect?", color = Color.Gray) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDisconnectDialog = false
                        sessionManager.closeSession(session)
                        onDisconnect()
                    }
                ) {
                    Text("Disconnect", color = Color.Red)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnectDialog = false }) {
                    Text("Cancel", color = Color.Gray)
                }
            }
        )
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(text = session.displayName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The dot is green only for CONNECTED and yellow for every other
                            // state, and the label beside it works the same way.
                            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(if (sessionState == SessionState.CONNECTED) Color(0xFF00FF00) else Color.Yellow))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(text = if (sessionState == SessionState.CONNECTED) "Connected" else "Connecting...", color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                },
                actions = {
                    Box {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White)
                        }
                        // Wrapped in a Box with the icon button so the menu opens anchored to that
                        // button.
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }, modifier = Modifier.background(Color.DarkGray)) {
                            DropdownMenuItem(
                                text = { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Settings, contentDescription = null, tint = Color.White); Spacer(modifier = Modifier.width(8.dp)); Text("Settings", color = Color.White) } },
                                onClick = { showMenu = false; showSettings = true }
                            )
                            // Disconnect only opens the confirmation dialog. The session is closed
                            // from the dialog's confirm button.
                            DropdownMenuItem(
                                text = { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Cancel, contentDescription = null, tint = Color.Red); Spacer(modifier = Modifier.width(8.dp)); Text("Disconnect", color = Color.Red) } },
                                onClick = { showMenu = false; showDisconnectDialog = true }
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        },
        containerColor = Color.Black
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The terminal takes all height left over after the accessory bar because of
            // weight(1f). The enclosing Box has imePadding, so the bar stays above the soft
            // keyboard, and tapping anywhere in the Box focuses the hidden field again.
            Column(modifier = Modifier.fillMaxSize()) {
                // When the view measures a new grid size, the local emulator is resized first and
                // then the remote session, so both use the same columns and rows. For example, a
                // rotation that changes the grid to 120 columns by 30 rows sends 120,30 to both.
                TerminalView(emulator = emulator, fontSize = fontSize, colorSchemeName = colorScheme, fontWeight = fontWeight, onSizeChanged = { cols, rows -> emulator.resize(cols, rows); session.resize(cols, rows) }, modifier = Modifier.weight(1f))
                
                if (showKeyboardAccessory) {
                    KeyboardAccessoryBar(
                        ctrlActive = ctrlActive,
                        hapticEnabled = hapticFeedback,
                        onKey = { key ->
                            when (key) {
                                // Cursor and editing keys take their bytes from the emulator's
                                // getters, so the accessory bar and hardware keys send the same
                                // sequences.
                                SpecialKey.Up -> session.sendData(emulator.getArrowKeyUp())
                                SpecialKey.Down -> session.sendData(emulator.getArrowKeyDown())
                                SpecialKey.Right -> session.sendData(emulator.getArrowKeyRight())
                                SpecialKey.Left -> session.sendData(emulator.getArrowKeyLeft())
                                SpecialKey.Home -> session.sendData(emulator.getHome())
                                SpecialKey.End -> session.sendData(emulator.getEnd())
                                SpecialKey.PageUp -> session.sendData(emulator.getPageUp())
                                SpecialKey.PageDown -> session.sendData(emulator.getPageDown())
                                SpecialKey.Tab -> session.sendData(emulator.getTab())
                                SpecialKey.Escape -> session.sendData(emulator.getEscape())
                                SpecialKey.Delete -> session.sendData(emulator.getDeleteKey())
                                else -> session.sendData(key.sequence.toByteArray())
                            }
                            ctrlActive = false
                        },
                        // Ctrl only toggles the modifier; it must not be cleared right away
                        onCtrlToggle = { ctrlActive = !ctrlActive }
                    )
                }
            }
            
            // An invisible input sink: one dp in size, with transparent one-sp text and a
            // transparent cursor. It sits on top at TopStart and holds focus so the soft keyboard
            // has a target. Its keyboard options turn off capitalization and autocorrect so typed
            // text is sent unchanged.
            BasicTextField(
                value = textFieldValue,
                onValueChange = { newValue ->
                    val incoming = newValue.text
                    if (incoming.isNotEmpty() && ctrlActive) {
                        // Map the typed character to its control code (Ctrl+A = 0x01 ...)
                        val ch = incoming.last().uppercaseChar()
                        // Uppercasing first makes Ctrl+c and Ctrl+C send the same byte. For
                        // example, 'c' becomes 'C', which is code 67, and 67 − 64 = 3. '@' gives 0
                        // and '[' gives 27. Only the last character of the incoming text is
                        // mapped.
                        if (ch in '@'..'_') {
                            session.sendData(byteArrayOf((ch.code - 64).toByte()))
                        } else {
                            // A character outside '@'..'_', such as a digit, is not mapped: the
                            // whole incoming text is sent as UTF-8 and Ctrl is still cleared.
                            session.sendData(incoming.toByteArray(Charsets.UTF_8))
                        }
                        textFieldValue = TextFieldValue("")
                        ctrlActive = false
                    } else if (incoming.isNotEmpty()) {
                        // Without Ctrl, all new text is sent as UTF-8 at once, which covers IME
                        // commits that add several characters together.
                        session.sendData(incoming.toByteArray(Charsets.UTF_8))
                        textFieldValue = TextFieldValue("")
                    } else {
                        // Empty text, for example after the IME deletes inside the already-empty
                        // field, sends nothing and just resets the value.
                        textFieldValue = TextFieldValue("")
                    }
                },
                modifier = Modifier.size(1.dp).focusRequester(focusRequester).onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown events are handled. Returning true consumes the key so the text
                    // field never sees it, and returning false lets it reach onValueChange as
                    // ordinary text.
                    when (keyEvent.key) {
                        // Enter sends a single line-feed byte, not text, so no newline ever builds
                        // up in the field.
                        Key.Enter -> { session.sendData("\n".toByteArray()); true }
                        Key.DirectionUp -> { session.sendData(session.terminalEmulator.getArrowKeyUp()); true }
                        Key.DirectionDown -> { session.sendData(session.terminalEmulator.getArrowKeyDown()); true }
                        Key.DirectionRight -> { session.sendData(session.terminalEmulator.getArrowKeyRight()); true }
                        Key.DirectionLeft -> { session.sendData(session.terminalEmulator.getArrowKeyLeft()); true }
                        Key.Tab -> { session.sendData(session.terminalEmulator.getTab()); true }
                        Key.Escape -> { session.sendData(session.terminalEmulator.getEscape()); true }
                        Key.Backspace -> { session.sendData(session.terminalEmulator.getDeleteKey()); true }
                        // Backspace and Delete both send the emulator's delete-key sequence.
                        Key.Delete -> { session.sendData(session.terminalEmulator.getDeleteKey()); true }
                        Key.MoveHome -> { session.sendData(session.terminalEmulator.getHome()); true }
                        Key.MoveEnd -> { session.sendData(session.terminalEmulator.getEnd()); true }
                        Key.PageUp -> { session.sendData(session.terminalEmulator.getPageUp()); true }
                        // Keys not listed here, such as letters, fall through to the text field
                        // and arrive through onValueChange.
                        Key.PageDown -> { session.sendData(session.terminalEmulator.getPageDown()); true }
                        else -> false
                    }
                },
                readOnly = false,
                textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp, fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrect = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.None),
                cursorBrush = SolidColor(Color.Transparent)
            )
        }
    }
}
