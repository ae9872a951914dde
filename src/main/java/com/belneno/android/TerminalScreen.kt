package com.belneno.android

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.belneno.android.ssh.ConnectionRegistry
import com.belneno.android.ssh.HostKeyStore
import com.belneno.android.ssh.SshTerminalController

private val terminalText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = Color(0xFFE6E9F0))

/**
 * The shell of one session, its snippets, and the SFTP browser and port forwards of its connection.
 */
@Composable
fun TerminalScreen(
    session: SshSession,
    registry: ConnectionRegistry,
    hostKeys: HostKeyStore,
    credentials: CredentialStore,
    snippetStore: SnippetStore,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val controller = remember(session) { SshTerminalController(context, registry, hostKeys, credentials, session) }
    DisposableEffect(controller) {
        controller.connect()
        DestroyTerminalOnDispose(controller)
    }
    DisposableEffect(view) {
        val bars = (context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        bars?.hide(WindowInsetsCompat.Type.systemBars())
        ShowBarsOnDispose(bars)
    }
    // "sftp" or "forwards" while one of those panels covers the terminal.
    var panel by remember { mutableStateOf<String?>(null) }
    if (panel != null) {
        BackHandler { panel = null }
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { panel = null }) { Text("Terminal") }
            if (panel == "sftp") SftpScreen(controller.connection)
            else ForwardsScreen(controller.connection)
        }
        return
    }
    var input by remember { mutableStateOf("") }
    var snippets by remember { mutableStateOf(snippetStore.load()) }
    var addingSnippet by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val measurer = rememberTextMeasurer()
    LaunchedEffect(controller.output) { scroll.scrollTo(scroll.maxValue) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Text("${session.name}: ${controller.state}", color = textPrimary)
        Row {
            TextButton(onClick = { panel = "sftp" }) { Text("SFTP") }
            TextButton(onClick = { panel = "forwards" }) { Text("Forwards") }
            TextButton(onClick = controller::connect) { Text("Reconnect") }
        }
        controller.error?.let { Text(it, color = danger) }
        Box(
            Modifier.weight(1f).fillMaxWidth().background(ink).onSizeChanged { size ->
                val cell = measurer.measure("W", terminalText).size
                controller.resize(size.width / cell.width.coerceAtLeast(1), size.height / cell.height.coerceAtLeast(1))
            },
        ) {
            Text(controller.output, style = terminalText, modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(4.dp))
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            snippets.forEach { snippet ->
                TextButton(onClick = { controller.send(snippet.command + "\n") }) { Text(snippet.name) }
            }
            TextButton(onClick = { addingSnippet = true }) { Text("Add snippet") }
        }
        Row {
            OutlinedTextField(input, { input = it }, label = { Text("Command") }, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(onClick = { controller.send(input + "\n"); input = "" }) { Text("Send") }
        }
    }
    if (addingSnippet) {
        SnippetDialog(onDismiss = { addingSnippet = false }) { snippet ->
            snippets = snippets + snippet
            snippetStore.save(snippets)
            addingSnippet = false
        }
    }
    controller.pendingHostKey?.let { key ->
        AlertDialog(
            onDismissRequest = controller::rejectHostKey,
            title = { Text("Unknown host key") },
            text = { Text("${key.host}:${key.port}\nSHA-256 ${key.fingerprint}") },
            confirmButton = { TextButton(onClick = controller::trustHostKey) { Text("Trust") } },
            dismissButton = { TextButton(onClick = controller::rejectHostKey) { Text("Reject") } },
        )
    }
}

@Composable
private fun SnippetDialog(onDismiss: () -> Unit, onAdd: (CommandSnippet) -> Unit) {
    val name = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New snippet") },
        text = {
            Column {
                FormField("Snippet name", name)
                FormField("Snippet command", command)
                message?.let { Text(it, color = danger) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.value.isBlank() || command.value.isBlank()) message = "Name and command are required"
                else onAdd(CommandSnippet(name.value.trim(), command.value))
            }) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
