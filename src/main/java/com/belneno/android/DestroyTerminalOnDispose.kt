/*
 * Compose dispose hook that destroys the given SSH terminal controller when its effect leaves
 * composition.
 */
package com.belneno.android

import androidx.compose.runtime.DisposableEffectResult

import com.belneno.android.ssh.SshTerminalController

class DestroyTerminalOnDispose(private val terminalController: SshTerminalController) : DisposableEffectResult {
    override fun dispose() {
        terminalController.destroy()
    }
}
