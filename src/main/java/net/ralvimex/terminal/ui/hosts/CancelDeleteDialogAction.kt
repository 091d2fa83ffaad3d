/*
 * Holds the shared delete-dialog flag and, when invoked, sets it to false.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.runtime.MutableState

internal class CancelDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showDeleteDialog.value = false
    }
}
