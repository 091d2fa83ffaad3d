/*
 * Copies each edit of the quick-connect field into the shared text state.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.runtime.MutableState

internal class QuickConnectTextChanged(
    private val quickConnectText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        quickConnectText.value = it
    }
}
