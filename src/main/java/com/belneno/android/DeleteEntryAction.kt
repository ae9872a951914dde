/*
 * On invocation, stores its entry in the shared deletion-target state; nothing is deleted here.
 */
package com.belneno.android

import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry

private class DeleteEntryAction(
    private val entry: SftpEntry,
    private val deleteTargetState: MutableState<SftpEntry?>
) : () -> Unit {
    override fun invoke() {
        deleteTargetState.value = entry
    }
}
