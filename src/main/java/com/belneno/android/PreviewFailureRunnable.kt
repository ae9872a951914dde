/*
 * Posted to the main thread to end a failed preview. It shows the error message as the preview
 * text and clears the loading flag.
 */
package com.belneno.android

import androidx.compose.runtime.MutableState

internal class PreviewFailureRunnable(
    private val error: Throwable,
    private val previewTextState: MutableState<String?>,
    private val previewLoadingState: MutableState<Boolean>
) : Runnable {
    override fun run() {
        previewTextState.value = "Preview failed: ${error.message}"
        previewLoadingState.value = false
    }
}
