/*
 * Downloads a remote file into a temporary cache file on a background thread and decodes it as
 * UTF-8 preview text. The success or failure runnable is posted to the main handler and applied
 * only while this entry is still the preview target.
 */
package com.belneno.android

import android.content.Context
import android.os.Handler

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry
import com.belneno.android.ssh.SftpService

import java.io.File

internal class PreviewDownloadTask(
    private val context: Context,
    private val scope: LazyItemScope,
    private val service: SftpService,
    private val entry: SftpEntry,
    private val mainHandler: Handler,
    private val previewTargetState: MutableState<SftpEntry?>,
    private val previewTextState: MutableState<String?>,
    private val previewLoadingState: MutableState<Boolean>
) : Runnable {
    override fun run() {
        val file = File.createTempFile("belneno-preview-", ".tmp", context.cacheDir)
        val result = runCatching {
            service.download(entry.path, file)
            // 1_048_576 bytes is 1 MiB, and the check runs only after the whole download.
            require(file.length() <= 1_048_576) { "Preview is limited to 1 MB" }
            val bytes = file.readBytes()
            // A single zero byte marks the file as binary and fails the result.
            require(bytes.none { byte -> byte == 0.toByte() }) { "Binary files cannot be previewed" }
            bytes.toString(Charsets.UTF_8)
        }
        // A result for a file that is no longer the preview target is dropped.
        val post = { update: Runnable -> mainHandler.post { if (previewTargetState.value === entry) update.run() } }
        result.onSuccess { text -> post(PreviewSuccessRunnable(text, previewTextState, previewLoadingState)) }
        result.onFailure { error -> post(PreviewFailureRunnable(error, previewTextState, previewLoadingState)) }
        // Runs whether the download succeeded or failed.
        file.delete()
    }
}
