/*
 * Starts renaming an entry by marking it as the rename target and prefilling the name field with
 * its current name.
 */
package com.belneno.android

import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry

private class RenameEntryAction(
    private val entry: SftpEntry,
    private val renameTargetState: MutableState<SftpEntry?>,
    private val renameNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        renameTargetState.value = entry
        renameNameState.value = entry.name
    }
}
