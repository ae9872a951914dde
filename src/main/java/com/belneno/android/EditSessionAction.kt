/*
 * Zero-argument callback that passes its fixed session to the edit handler.
 */
package com.belneno.android

private class EditSessionAction(
    private val onEdit: (SshSession) -> Unit,
    private val session: SshSession
) : () -> Unit {
    override fun invoke() = onEdit(session)
}
