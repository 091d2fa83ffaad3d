/*
 * Holds the shared delete-dialog flag and, when invoked, sets it to true; composables reading it
 * recompose.
 */
package net.ralvimex.terminal.ui.hosts

import androidx.compose.runtime.MutableState

internal class ShowDeleteDialogAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showDeleteDialog.value = true
    }
}
