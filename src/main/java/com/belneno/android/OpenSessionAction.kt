/*
 * Zero-argument callback that passes its fixed session to the open handler.
 */
package com.belneno.android

private class OpenSessionAction(
    private val onOpen: (SshSession) -> Unit,
    private val session: SshSession
) : () -> Unit {
    override fun invoke() = onOpen(session)
}
