/*
 * Connects one saved session through the registry's connection, optionally through a bastion built
 * from the session's bastion fields, and turns the connection's events into Compose state. The
 * event callback posts each event to the main looper, so onEvent and every state change it makes
 * run on the main thread. An unknown host key waits in pendingHostKey. trustHostKey records the
 * key and connects again, while rejectHostKey only drops it. send and resize pass straight to the
 * connection, and destroy asks the registry to close it.
 */
package com.belneno.android.ssh

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belneno.android.CredentialStore
import com.belneno.android.SshSession
import com.belneno.android.bastionCredentialSession

/**
 * The terminal of one open session: connects it, turns its events into screen state on the main
 * thread, and ends the connection on destroy.
 */
class SshTerminalController(
    private val context: Context,
    private val registry: ConnectionRegistry,
    private val hostKeys: HostKeyStore,
    private val credentials: CredentialStore,
    private val session: SshSession,
) {
    /**
     * Looked up once per controller. destroy later closes it through the registry by the same
     * session, not through this reference.
     */
    val connection: SshConnection = registry.connection(session)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only onEvent writes the states "Connecting", "Connected" and "Disconnected". The private
     * setters keep all writes inside this class.
     */
    var state by mutableStateOf("Disconnected")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var output by mutableStateOf("")
        private set
    var pendingHostKey by mutableStateOf<SshEvent.HostKeyUnknown?>(null)
        private set

    fun connect() {
        // A bastion is used only when bastionHost is non-null and not blank. A bastionPort of ""
        // or "abc" falls back to 22. Its password is read under the key made by
        // bastionCredentialSession and becomes "" when none is saved.
        val bastion = session.bastionHost?.takeIf { it.isNotBlank() }?.let { host ->
            BastionConfig(
                host,
                session.bastionUser.orEmpty(),
                session.bastionPort.toIntOrNull() ?: 22,
                credentials.loadPassword(bastionCredentialSession(session)).orEmpty(),
            )
        }
        // The session's own password is passed as loaded and may be null, for example when only a
        // private key is set.
        connection.connect(
            session,
            credentials.loadPassword(session),
            session.privateKeyUri,
            context,
            { event -> mainHandler.post { onEvent(event) } },
            bastion,
        )
    }

    private fun onEvent(event: SshEvent) {
        when (event) {
            // A new attempt clears the previous error, so a failure message doesn't outlive the
            // retry.
            SshEvent.Connecting -> {
                state = "Connecting"
                error = null
            }
            SshEvent.Connected -> state = "Connected"
            SshEvent.Disconnected -> state = "Disconnected"
            is SshEvent.HostKeyUnknown -> pendingHostKey = event
            is SshEvent.Output -> output += event.text.replace(ESCAPE_SEQUENCE, "")
            is SshEvent.Error -> error = event.message
        }
    }

    fun trustHostKey() {
        // The fingerprint is stored only when a key is pending, but the reconnect below runs
        // either way.
        pendingHostKey?.let { hostKeys.trust(it.host, it.port, it.fingerprint) }
        pendingHostKey = null
        connect()
    }

    /**
     * Only the prompt is dismissed. The connection state stays whatever the last event reported.
     */
    fun rejectHostKey() {
        pendingHostKey = null
    }

    fun send(text: String) = connection.send(text)

    fun resize(columns: Int, rows: Int) = connection.resizeTerminal(columns, rows)

    /**
     * Closing goes through the registry by session rather than through the connection field.
     */
    fun destroy() = registry.close(session)

    private companion object {
        // CSI and OSC sequences, charset and keypad switches, and carriage returns.
        val ESCAPE_SEQUENCE = Regex("\u001B(\\[[0-?]*[ -/]*[@-~]|\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|[()][0-9A-Za-z]|[=>])|\r")
    }
}
