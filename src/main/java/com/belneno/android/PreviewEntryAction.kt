/*
 * Handles a tap on a listing entry: a directory becomes the new current path, while a file starts
 * a text preview on a background thread.
 */
package com.belneno.android

import android.content.Context
import android.os.Handler

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry
import com.belneno.android.ssh.SftpService

private class PreviewEntryAction(
    private val entry: SftpEntry,
    private val pathState: MutableState<String>,
    private val previewTargetState: MutableState<SftpEntry?>,
    private val previewTextState: MutableState<String?>,
    private val previewLoadingState: MutableState<Boolean>,
    private val context: Context,
    private val scope: LazyItemScope,
    private val service: SftpService,
    private val mainHandler: Handler
) : () -> Unit {
    override fun invoke() {
        if (entry.directory) {
            pathState.value = entry.path
        } else {
            // The target, the cleared text and the loading flag are all set before the thread
            // starts. This lets the task's target check match this entry, and the UI shows loading
            // rather than an older preview.
            previewTargetState.value = entry
            previewTextState.value = null
            previewLoadingState.value = true
            // A plain thread runs the blocking download, and its results come back through the
            // main handler.
            Thread(
                PreviewDownloadTask(
                    context,
                    scope,
                    service,
                    entry,
                    mainHandler,
                    previewTargetState,
                    previewTextState,
                    previewLoadingState
                )
            ).start()
        }
    }
}
