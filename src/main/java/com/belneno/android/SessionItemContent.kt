/*
 * Renders the session at a list index as a card, with that session bound into the open, edit and
 * delete callbacks.
 */
package com.belneno.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SessionItemContent(
    private val items: List<SshSession>,
    private val onOpen: (SshSession) -> Unit,
    private val onEdit: (SshSession) -> Unit,
    private val onDelete: (SshSession) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val session = items[index]
        SessionCard(session, { onOpen(session) }, { onEdit(session) }, { onDelete(session) })
    }
}
