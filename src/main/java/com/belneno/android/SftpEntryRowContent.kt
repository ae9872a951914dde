/*
 * Draws one row of a remote file listing: a folder or file icon, the name, a second line with
 * either "Directory" or a formatted size, and then action buttons. The buttons do no work here.
 * They write the row's entry into MutableState holders that the caller passes in and owns, and the
 * download button also starts an activity-result picker. Directories show a chevron instead of a
 * download button, so only files can be downloaded from this row.
 */
package com.belneno.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belneno.android.ssh.SftpEntry

private class SftpEntryRowContent(
    private val entry: SftpEntry,
    private val downloadPicker: ManagedActivityResultLauncher<String, Uri>,
    private val pendingDownload: MutableState<SftpEntry?>,
    private val renameTarget: MutableState<SftpEntry?>,
    private val renameName: MutableState<String>,
    private val deleteTarget: MutableState<SftpEntry?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (entry.directory) Icons.Rounded.Folder else Icons.Rounded.UploadFile,
                null,
                Modifier.size(28.dp),
                tint = if (entry.directory) lavender else muted,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon and buttons, so a
            // long name is cut with an ellipsis instead of pushing the buttons out of the row.
            Column(Modifier.weight(1f)) {
                Text(entry.name, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only files go through formatBytes, while a directory shows a fixed label, so a
                // directory's size is never displayed.
                Text(
                    if (entry.directory) "Directory" else formatBytes(entry.size),
                    color = muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
            if (entry.directory) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = Color(0xFFB6BDCB))
            } else {
                IconButton({
                    // pendingDownload is set before the launch, recording which entry the picker's
                    // result belongs to. The entry name is passed as the picker's input.
                    pendingDownload.value = entry
                    downloadPicker.launch(entry.name)
                }) { Icon(Icons.Rounded.Download, "Download") }
            }
            IconButton({
                // Setting renameName to the current name means the rename text starts from the
                // existing name. renameTarget marks which entry is being renamed.
                renameTarget.value = entry
                renameName.value = entry.name
            }) { Icon(Icons.Rounded.Edit, "Rename") }
            // This only records the entry. Any deletion happens wherever the caller reads
            // deleteTarget.
            IconButton({ deleteTarget.value = entry }) { Icon(Icons.Rounded.Delete, "Delete") }
        }
    }
}
