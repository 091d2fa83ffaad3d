/*
 * Holds the shared delete-dialog flag and, when invoked, sets it to false, the same effect as the
 * cancel action.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.runtime.MutableState

internal class DismissDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showDeleteDialog.value = false
    }
}
