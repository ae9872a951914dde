/*
 * Zero-argument callback that passes its fixed session to the delete handler.
 */
package com.belneno.android

private class DeleteSessionAction(
    private val onDelete: (SshSession) -> Unit,
    private val session: SshSession
) : () -> Unit {
    override fun invoke() = onDelete(session)
}
