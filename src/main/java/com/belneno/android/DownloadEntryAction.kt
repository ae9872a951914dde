/*
 * Starts a download by recording the entry as pending, then opening the picker with the entry's
 * name as its input.
 */
package com.belneno.android

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry

private class DownloadEntryAction(
    private val entry: SftpEntry,
    private val downloadPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingDownloadState: MutableState<SftpEntry?>
) : () -> Unit {
    override fun invoke() {
        // Set before the launch so the picker's result handling can find which entry to save.
        pendingDownloadState.value = entry
        downloadPicker.launch(entry.name)
    }
}
