/*
 * Renders one row of an SFTP directory listing and turns taps into changes of shared Compose
 * state. Tapping a directory moves path to it. Tapping an editable text file loads its bytes on a
 * worker thread and posts the preview back through the main handler. The Download, Rename and
 * Delete controls only record the chosen entry in their state holders; nothing here performs the
 * transfer, rename or delete.
 */
package com.belneno.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belneno.android.ssh.SftpEntry
import com.belneno.android.ssh.SftpService
import java.nio.charset.StandardCharsets

/**
 * Every piece of state arrives as a MutableState holder owned by the caller, so each write here
 * recomposes whatever observes that holder.
 */
class SftpEntryItem(
    private val items: List<SftpEntry>,
    private val context: Context,
    private val service: SftpService,
    private val mainHandler: Handler,
    private val path: MutableState<String>,
    private val previewTarget: MutableState<SftpEntry?>,
    private val previewText: MutableState<String?>,
    private val previewLoading: MutableState<Boolean>,
    private val downloadPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingDownload: MutableState<SftpEntry?>,
    private val renameTarget: MutableState<SftpEntry?>,
    private val renameName: MutableState<String>,
    private val deleteTarget: MutableState<SftpEntry?>,
) {

@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    // index must fall within items; an out-of-range value throws.
    val entry = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Directories are checked first; a file whose name is not editable text ignores
                // taps.
                if (entry.directory) {
                    path.value = entry.path
                } else if (entry.name.isEditableSftpTextFile) {
                    // The old text is cleared so that text from an earlier file cannot stay on
                    // screen under the new target.
                    previewTarget.value = entry
                    previewText.value = null
                    previewLoading.value = true
                    // Read off the main thread and publish the result through the main handler
                    Thread {
                        // getOrThrow unwraps the service's Result, so both its failure and any
                        // thrown exception end up in this one Result.
                        val result = runCatching { service.read(context, entry.path).getOrThrow() }
                        // The check below compares by reference identity, so even an equal entry
                        // from a refreshed listing counts as a different target.
                        mainHandler.post {
                            // A result for a file that is no longer the preview target is dropped.
                            if (previewTarget.value !== entry) return@post
                            // Bytes are decoded as UTF-8, and invalid sequences become replacement
                            // characters rather than causing a failure.
                            result.onSuccess { bytes ->
                                previewText.value = bytes.toString(StandardCharsets.UTF_8)
                                previewLoading.value = false
                            }.onFailure { error ->
                                previewTarget.value = null
                                previewLoading.value = false
                                // The toast uses a fixed message when the error carries none.
                                context.showNativeToast(error.message ?: "Unable to read file")
                            }
                        }
                    }.start()
                }
            },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (entry.directory) "DIR" else "FILE", color = accent, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!entry.directory) {
                    Text(entry.size.humanBytes(), color = textDim, fontSize = 12.sp)
                }
            }
            if (!entry.directory) {
                // pendingDownload is set before the picker opens, so the entry is already recorded
                // when the chosen Uri comes back; entry.name is passed as the launcher's input.
                TextButton(onClick = {
                    pendingDownload.value = entry
                    downloadPicker.launch(entry.name)
                }) {
                    Text("Download", color = accent)
                }
            }
            // Rename fills the edit field with the current name at the same time as it sets the
            // target.
            IconButton(onClick = { renameTarget.value = entry; renameName.value = entry.name }) {
                Icon(Icons.Default.Edit, contentDescription = "Rename", tint = accent)
            }
            // Delete only marks the entry; no removal happens in this row.
            IconButton(onClick = { deleteTarget.value = entry }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete", tint = accent)
            }
        }
    }
}
}
