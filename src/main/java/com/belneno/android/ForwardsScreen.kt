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
    val localPort = remember { mutableStateOf("") }
    val remoteHost = remember { mutableStateOf("127.0.0.1") }
    val remotePort = remember { mutableStateOf("") }
    val serverPort = remember { mutableStateOf("") }
    val targetHost = remember { mutableStateOf("127.0.0.1") }
    val targetPort = remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableIntStateOf(0) }

    // Ports are read on the main thread; the forward starts off it, as it talks to the server.
    fun start(vararg ports: String, action: (List<Int>) -> String) {
        val numbers = ports.map { it.trim().toIntOrNull() }
        if (null in numbers) {
            message = "Ports must be numbers"
            return
        }
        Thread {
            val result = runCatching { action(numbers.filterNotNull()) }
            mainHandler.post {
                message = result.getOrElse { "Forward failed: ${it.message}" }
                refresh++
            }
        }.start()
    }

    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        Text("Local forward", color = textPrimary)
        FormField("Local port", localPort)
        FormField("Remote host", remoteHost)
        FormField("Remote port", remotePort)
        TextButton(onClick = {
            val host = remoteHost.value.trim()
            start(localPort.value, remotePort.value) { (local, remote) ->
                "Local ${connection.startLocalForward("127.0.0.1", local, host, remote)} started"
            }
        }) { Text("Start local forward") }
        Text("Remote forward", color = textPrimary)
        FormField("Server port", serverPort)
        FormField("Target host", targetHost)
        FormField("Target port", targetPort)
        TextButton(onClick = {
            val host = targetHost.value.trim()
            start(serverPort.value, targetPort.value) { (remote, target) ->
                "Remote ${connection.startRemoteForward("127.0.0.1", remote, host, target)} started"
            }
        }) { Text("Start remote forward") }
        message?.let { Text(it, color = accent) }
        // refresh is read so that the sets are listed again after each start or stop.
        refresh.let {
            connection.activeLocalForwards().sorted().forEach { port ->
                Row {
                    Text("Local $port", color = textPrimary, modifier = Modifier.weight(1f).padding(top = 12.dp))
                    TextButton(onClick = { connection.stopLocalForward(port); refresh++ }) { Text("Stop local $port") }
                }
            }
            connection.activeRemoteForwards().sorted().forEach { port ->
                Row {
                    Text("Remote $port", color = textPrimary, modifier = Modifier.weight(1f).padding(top = 12.dp))
                    TextButton(onClick = { connection.stopRemoteForward(port); refresh++ }) { Text("Stop remote $port") }
                }
            }
        }
    }
}
