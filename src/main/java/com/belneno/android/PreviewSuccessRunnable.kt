/*
 * Posted to the main thread after a successful download, it publishes the decoded text and clears
 * the loading flag.
 */
package com.belneno.android

import androidx.compose.runtime.MutableState

internal class PreviewSuccessRunnable(
    private val text: String,
    private val previewTextState: MutableState<String?>,
    private val previewLoadingState: MutableState<Boolean>
) : Runnable {
    override fun run() {
        previewTextState.value = text
        previewLoadingState.value = false
    }
}
