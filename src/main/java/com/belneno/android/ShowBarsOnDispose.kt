/*
 * Compose dispose hook that shows the system bars again; with a null controller it does nothing.
 */
package com.belneno.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ShowBarsOnDispose(
    private val bars: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        bars?.show(WindowInsetsCompat.Type.systemBars())
    }
}
