package com.belneno.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belneno.android.ssh.SshConnection

/**
 * Starts, lists and stops the local and remote port forwards of the open connection.
 */
@Composable
fun ForwardsScreen(connection: SshConnection) {
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var message by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableIntStateOf(0) }

    // Ports are read on the main thread; the forward starts off it, as it talks to the server.
    fun start(kind: String, port: String, host: String, targetPort: String, action: (Int, String, Int) -> Int) {
        val from = port.trim().toIntOrNull()
        val to = targetPort.trim().toIntOrNull()
        if (from == null || to == null) {
            message = "Ports must be numbers"
            return
        }
        Thread {
            val result = runCatching { "$kind ${action(from, host.trim(), to)} started" }
            mainHandler.post {
                message = result.getOrElse { "Forward failed: ${it.message}" }
                refresh++
            }
        }.start()
    }

    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        ForwardForm("Local", listOf("Local port", "Remote host", "Remote port"), ::start) { port, host, target ->
            connection.startLocalForward("127.0.0.1", port, host, target)
        }
        ForwardForm("Remote", listOf("Server port", "Target host", "Target port"), ::start) { port, host, target ->
            connection.startRemoteForward("127.0.0.1", port, host, target)
        }
        message?.let { Text(it, color = accent) }
        // refresh is read so that the active forwards are listed again after each start or stop.
        refresh.let {
            listOf(
                Triple("local", connection.activeLocalForwards(), connection::stopLocalForward),
                Triple("remote", connection.activeRemoteForwards(), connection::stopRemoteForward),
            ).forEach { (kind, ports, stop) ->
                ports.sorted().forEach { port ->
                    Row {
                        Text("$kind $port", color = textPrimary, modifier = Modifier.weight(1f).padding(top = 12.dp))
                        TextButton(onClick = { stop(port); refresh++ }) { Text("Stop $kind $port") }
                    }
                }
            }
        }
    }
}

/**
 * A port, a host (127.0.0.1 at first) and a port, and the button that starts the forward.
 */
@Composable
private fun ForwardForm(
    kind: String,
    labels: List<String>,
    start: (String, String, String, String, (Int, String, Int) -> Int) -> Unit,
    action: (Int, String, Int) -> Int,
) {
    val port = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("127.0.0.1") }
    val target = remember { mutableStateOf("") }
    Text("$kind forward", color = textPrimary)
    FormField(labels[0], port)
    FormField(labels[1], host)
    FormField(labels[2], target)
    TextButton(onClick = { start(kind, port.value, host.value, target.value, action) }) {
        Text("Start ${kind.lowercase()} forward")
    }
}
