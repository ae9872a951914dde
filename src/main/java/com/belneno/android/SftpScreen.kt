package com.belneno.android

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belneno.android.ssh.SftpEntry
import com.belneno.android.ssh.SftpService
import com.belneno.android.ssh.SshConnection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Browses the open connection's files, starting at the login folder.
 */
@Composable
fun SftpScreen(connection: SshConnection) {
    val context = LocalContext.current
    val service = remember { SftpService(connection) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val path = remember { mutableStateOf("") }
    val previewTarget = remember { mutableStateOf<SftpEntry?>(null) }
    val previewText = remember { mutableStateOf<String?>(null) }
    val previewLoading = remember { mutableStateOf(false) }
    val pendingDownload = remember { mutableStateOf<SftpEntry?>(null) }
    val renameTarget = remember { mutableStateOf<SftpEntry?>(null) }
    val renameName = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<SftpEntry?>(null) }
    val newFolderName = remember { mutableStateOf("") }
    var creatingFolder by remember { mutableStateOf(false) }
    var listing by remember { mutableStateOf<Result<List<SftpEntry>>?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }

    // Runs an SFTP call off the main thread, then shows its result or failure and lists again.
    fun background(action: () -> String?) = Thread {
        val result = runCatching(action)
        mainHandler.post {
            message = result.getOrElse { it.message ?: "SFTP failed" }
            refresh++
        }
    }.start()
    fun progress(verb: String, name: String) = { done: Long, total: Long ->
        mainHandler.post { message = "$verb $name: ${done.humanBytes()} / ${total.humanBytes()}" }
        Unit
    }

    LaunchedEffect(path.value, refresh) {
        if (path.value.isEmpty()) {
            // The login folder; the effect then runs again for it.
            path.value = withContext(Dispatchers.IO) {
                runCatching { connection.withSftp { it.canonicalize(".") } }.getOrDefault("/")
            }
        } else {
            listing = withContext(Dispatchers.IO) { SftpListLoader(service, path)(this) }
        }
    }
    val downloadPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
        val entry = pendingDownload.value
        pendingDownload.value = null
        if (uri != null && entry != null) background {
            val local = File(context.cacheDir, entry.name)
            service.downloadResumable(entry.path, local, progress("Downloading", entry.name))
            context.contentResolver.openOutputStream(uri)!!.use { output -> local.inputStream().use { it.copyTo(output) } }
            local.delete()
            "Downloaded ${entry.name}"
        }
    }
    val uploadPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val folder = path.value
        if (uri != null) background {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment ?: "upload"
            val local = File(context.cacheDir, name)
            context.contentResolver.openInputStream(uri)!!.use { input -> local.outputStream().use { input.copyTo(it) } }
            service.uploadResumable(local, "${folder.trimEnd('/')}/$name", progress("Uploading", name))
            local.delete()
            "Uploaded $name"
        }
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text(path.value, color = textPrimary)
        Row {
            TextButton(onClick = { path.value = path.value.substringBeforeLast('/').ifEmpty { "/" } }) { Text("Up") }
            TextButton(onClick = { uploadPicker.launch("*/*") }) { Text("Upload") }
            TextButton(onClick = { newFolderName.value = ""; creatingFolder = true }) { Text("New folder") }
        }
        message?.let { Text(it, color = accent) }
        listing?.onFailure { Text("Listing failed: ${it.message}", color = danger) }
        val entries = listing?.getOrNull().orEmpty()
        val entryItem = SftpEntryItem(
            entries, context, service, mainHandler, path, previewTarget, previewText, previewLoading,
            downloadPicker, pendingDownload, renameTarget, renameName, deleteTarget,
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(entries.size) { index -> entryItem(this, index) }
        }
    }

    val preview = previewTarget.value
    if (preview != null) {
        AlertDialog(
            onDismissRequest = { previewTarget.value = null },
            title = { Text(preview.name) },
            text = {
                val text = previewText.value
                if (previewLoading.value || text == null) Text("Loading…")
                else OutlinedTextField(text, { previewText.value = it }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = {
                    val text = previewText.value ?: return@TextButton
                    previewTarget.value = null
                    background {
                        val local = File.createTempFile("belneno-edit-", ".tmp", context.cacheDir)
                        try {
                            local.writeText(text)
                            service.upload(local, preview.path)
                        } finally {
                            local.delete()
                        }
                        "Saved ${preview.name}"
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { previewTarget.value = null }) { Text("Close") } },
        )
    }
    if (creatingFolder) {
        NameDialog("New folder", newFolderName, onDismiss = { creatingFolder = false }) { name ->
            background { service.createDirectory("${path.value.trimEnd('/')}/$name"); "Created $name" }
        }
    }
    renameTarget.value?.let { entry ->
        NameDialog("Rename ${entry.name}", renameName, onDismiss = { renameTarget.value = null }) { name ->
            background { service.rename(entry.path, "${entry.path.substringBeforeLast('/')}/$name"); "Renamed to $name" }
        }
    }
    deleteTarget.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Delete ${entry.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    background { service.delete(entry.path, entry.directory); "Deleted ${entry.name}" }
                }) { Text("Confirm delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun NameDialog(title: String, name: MutableState<String>, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                val value = name.value.trim()
                onDismiss()
                if (value.isNotEmpty()) onConfirm(value)
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
