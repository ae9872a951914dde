/*
 * Runs one SSH connection at a time, optionally tunnelled through a password-authenticated
 * bastion, and drives an interactive PTY shell over it. connect does all blocking work on its own
 * thread: it checks host keys against HostKeyStore, authenticates, opens the shell, and starts a
 * reader thread that turns shell output into SshEvent callbacks. Keystrokes and resizes are queued
 * on one writer thread, and each task first checks that its shell is still current. Once
 * authenticated, the stored client also serves SFTP and local and remote port forwards, which are
 * tracked by port. disconnect raises the shared closing flag before tearing anything down, so
 * background threads stop reporting.
 */
package com.belneno.android.ssh

import android.content.Context
import android.net.Uri
import android.util.Log
import com.belneno.android.SshSession
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.PublicKey
import java.security.Security
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.LoggerFactory
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.connection.channel.Channel
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.connection.channel.forwarded.ConnectListener
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.transport.verification.HostKeyVerifier

class SshConnection(private val hostKeys: HostKeyStore) {
    private var client: SSHClient? = null
    private var bastionClient: SSHClient? = null
    private var session: Session? = null
    private var shell: Session.Shell? = null
    private var outputThread: Thread? = null
    /**
     * Set by disconnect and cleared at the start of connect. The reader thread, writer tasks and
     * failure paths check it so that an intended shutdown produces no error events or logs.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Volatile because resizeTerminal writes the size from the caller's thread while connect's
     * background thread reads it for allocatePTY. A resize made before the shell exists is
     * therefore applied when the PTY is allocated.
     */
    @Volatile private var terminalColumns = 80
    @Volatile private var terminalRows = 24
    /**
     * One daemon thread runs all input and resize tasks in the order they were queued, so
     * keystrokes are never reordered. Being a daemon, it does not keep the process alive.
     */
    private val shellWriter = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BelneNo-SshWriter").apply { isDaemon = true }
    }
    /**
     * Keyed by the port the server socket actually bound. An entry is removed by its listener
     * thread when listen returns, or by stopLocalForward or disconnect.
     */
    private val localForwarders = ConcurrentHashMap<Int, LocalPortForwarder>()
    /**
     * Keyed by the port the SSH server reports as bound, which can differ from the requested port
     * when that was 0.
     */
    private val remoteForwarders = ConcurrentHashMap<Int, RemoteForwardHandle>()

    fun connect(
        session: SshSession,
        password: String?,
        privateKeyUri: String?,
        context: Context,
        onEvent: (SshEvent) -> Unit,
        bastion: BastionConfig? = null
    ) {
        // Any earlier connection is torn down first, and closing is then reset so this attempt's
        // threads report events. An older reader thread that is still running stays quiet through
        // its shell identity check.
        disconnect()
        closing.set(false)
        // connect returns at once, and every result, including failure, reaches the caller only
        // through onEvent, which is called from background threads.
        Thread {
            var directClient: SSHClient? = null
            var jumpClient: SSHClient? = null
            try {
                Log.i(TAG, "Starting SSH connection")
                onEvent(SshEvent.Connecting)
                // A blank or non-numeric port falls back to 22; "abc" becomes 22. A numeric value
                // such as "70000" is passed on unchanged.
                val port = session.port.toIntOrNull() ?: 22
                val ssh = newSshClient()
                directClient = ssh
                // The key is accepted only when HostKeyStore trusts its fingerprint for this host
                // and port. Otherwise HostKeyUnknown is emitted and verify returns false, which
                // makes the connect call throw, so the catch block reports the failure.
                ssh.addHostKeyVerifier(object : HostKeyVerifier {
                    override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList()
                    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                        val fingerprint = hostKeys.fingerprint(key)
                        val trusted = hostKeys.isTrusted(hostname, port, fingerprint)
                        if (!trusted) onEvent(SshEvent.HostKeyUnknown(hostname, port, fingerprint))
                        return trusted
                    }
                })
                if (bastion != null) {
                    val jump = newSshClient()
                    jumpClient = jump
                    // The bastion gets the same check, keyed by the bastion's own host and port.
                    jump.addHostKeyVerifier(object : HostKeyVerifier {
                        override fun findExistingAlgorithms(hostname: String, verifierPort: Int): List<String> = emptyList()
                        override fun verify(hostname: String, verifierPort: Int, key: PublicKey): Boolean {
                            val fingerprint = hostKeys.fingerprint(key)
                            val trusted = hostKeys.isTrusted(hostname, verifierPort, fingerprint)
                            if (!trusted) onEvent(SshEvent.HostKeyUnknown(hostname, verifierPort, fingerprint))
                            return trusted
                        }
                    })
                    jump.connect(bastion.host, bastion.port)
                    jump.authPassword(bastion.user, bastion.password)
                    // The target transport runs inside a direct-tcpip channel on the bastion. Its
                    // host key is still checked against session.host and the parsed port.
                    ssh.connectVia(jump.newDirectConnection(session.host, port))
                } else {
                    ssh.connect(session.host, port)
                }
                Log.i(TAG, "SSH transport established")
                // With a key file, password serves as the key passphrase. A null password becomes
                // an empty string on both paths.
                if (privateKeyUri != null) {
                    val keyFile = copyKeyToCache(Uri.parse(privateKeyUri), context)
                    val keys = ssh.loadKeys(keyFile.absolutePath, password ?: "")
                    ssh.authPublickey(session.user, keys)
                } else {
                    ssh.authPassword(session.user, password ?: "")
                }
                Log.i(TAG, "SSH authentication succeeded")
                // The fields are set only after authentication succeeds, so send, withSftp and the
                // forward methods never see an unauthenticated client.
                client = ssh
                bastionClient = jumpClient
                val currentSession = ssh.startSession()
                // The PTY uses the most recently stored size, with zero pixel dimensions and no
                // terminal modes.
                currentSession.allocatePTY("xterm-256color", terminalColumns, terminalRows, 0, 0, emptyMap())
                this.session = currentSession
                val currentShell = currentSession.startShell()
                shell = currentShell
                Log.i(TAG, "Interactive SSH shell started")
                onEvent(SshEvent.Connected)
                // The InputStreamReader decodes UTF-8 and reads up to 4096 chars at a time. Each
                // non-empty chunk becomes one Output event. The loop ends at end of stream or once
                // closing is set.
                val outputThread = Thread {
                    try {
                        InputStreamReader(currentShell.inputStream, StandardCharsets.UTF_8).use { reader ->
                            val buffer = CharArray(4096)
                            while (!closing.get()) {
                                val count = reader.read(buffer)
                                if (count < 0) break
                                if (count > 0) onEvent(SshEvent.Output(String(buffer, 0, count)))
                            }
                        }
                        // A shutdown started by disconnect, or a shell already replaced by a later
                        // connect, stays silent. Only an unexpected end of stream reports Disconnected.
                        if (!closing.get() && shell === currentShell) {
                            Log.w(TAG, "SSH shell output reached end of stream")
                            onEvent(SshEvent.Disconnected)
                        }
                    } catch (e: Exception) {
                        // A read failure caused by disconnect closing the stream is expected and
                        // is suppressed by the same checks.
                        if (!closing.get() && shell === currentShell) {
                            Log.e(TAG, "SSH shell output failed", e)
                            onEvent(SshEvent.Error(e.message ?: "Unable to read terminal output"))
                            onEvent(SshEvent.Disconnected)
                        }
                    }
                }
                outputThread.start()
                this.outputThread = outputThread
            } catch (e: Exception) {
                Log.e(TAG, "SSH connection failed before shell start", e)
                // Disconnected is sent even while closing, but the error text is not. The partly
                // built clients are closed here, and dropped from the fields if authentication had
                // already stored them.
                if (!closing.get()) onEvent(SshEvent.Error(e.message ?: "SSH connection failed"))
                closeQuietly(directClient)
                closeQuietly(jumpClient)
                // The fields are cleared only if they still hold this attempt's client, so a newer
                // connection's client is left in place.
                if (client === directClient) {
                    client = null
                    bastionClient = null
                }
                onEvent(SshEvent.Disconnected)
            }
        }.start()
    }

    /**
     * When there is no shell the input is dropped silently. The bytes are encoded on the caller's
     * thread, and the queued task discards them if disconnect began or the shell was replaced
     * before it ran.
     */
    fun send(input: String) {
        val channel = shell ?: return
        val bytes = input.toByteArray(StandardCharsets.UTF_8)
        shellWriter.execute {
            try {
                synchronized(channel) {
                    if (closing.get() || shell !== channel) return@execute
                    channel.outputStream.write(bytes)
                    channel.outputStream.flush()
                }
            } catch (throwable: Throwable) {
                // Write failures are only logged and are never passed to onEvent.
                if (!closing.get()) Log.e(TAG, "Unable to send terminal input", throwable)
            }
        }
    }

    fun resizeTerminal(columns: Int, rows: Int) {
        // Out-of-range values are clamped: 1000 columns becomes 500 and 0 rows becomes 1. The size
        // is stored even without a shell, so the next connect uses it.
        terminalColumns = columns.coerceIn(2, 500)
        terminalRows = rows.coerceIn(1, 300)
        val channel = shell ?: return
        // The values are copied now so the queued task applies this call's size even if a later
        // resize changes the fields first.
        val nextColumns = terminalColumns
        val nextRows = terminalRows
        shellWriter.execute {
            try {
                synchronized(channel) {
                    if (closing.get() || shell !== channel) return@execute
                    channel.changeWindowDimensions(nextColumns, nextRows, 0, 0)
                }
            } catch (throwable: Throwable) {
                if (!closing.get()) Log.e(TAG, "Unable to resize SSH terminal", throwable)
            }
        }
    }

    /**
     * Each call opens a fresh SFTP client and closes it after action returns or throws. The work
     * runs on the caller's thread and throws IllegalStateException when no authenticated client is
     * stored.
     */
    fun <T> withSftp(action: (SFTPClient) -> T): T {
        val ssh = client ?: throw IllegalStateException("SSH connection is not active")
        return ssh.newSFTPClient().use(action)
    }

    /**
     * A localPort of 0 lets the OS pick a port, and the returned value is the port actually bound.
     * Invalid ports throw IllegalArgumentException before any socket is opened.
     */
    fun startLocalForward(bindHost: String, localPort: Int, remoteHost: String, remotePort: Int): Int {
        val ssh = client ?: throw IllegalStateException("SSH connection is not active")
        require(localPort in 0..65535 && remotePort in 1..65535) { "Invalid forwarding port" }
        val serverSocket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(bindHost, localPort))
        }
        val actualLocalPort = serverSocket.localPort
        val forwarder = ssh.newLocalPortForwarder(
            Parameters(bindHost, actualLocalPort, remoteHost, remotePort),
            serverSocket
        )
        localForwarders[actualLocalPort] = forwarder
        // listen blocks until the forwarder is closed, so it runs on its own named thread. When
        // listen returns, that thread removes the map entry.
        Thread {
            runCatching { forwarder.listen() }.onFailure { Log.e(TAG, "Local port forwarding stopped", it) }
            localForwarders.remove(actualLocalPort)
        }.apply {
            name = "belneno-forward-$actualLocalPort"
            start()
        }
        return actualLocalPort
    }

    fun stopLocalForward(localPort: Int) {
        localForwarders.remove(localPort)?.also(::closeForwarder)
    }

    /**
     * Returns a live view of the map's keys that follows forwards as they start and stop.
     */
    fun activeLocalForwards(): Set<Int> = localForwarders.keys

    /**
     * The server listens on bindHost and remotePort. Each incoming channel is confirmed, then the
     * device opens a socket to targetHost and targetPort and relays bytes both ways.
     */
    fun startRemoteForward(bindHost: String, remotePort: Int, targetHost: String, targetPort: Int): Int {
        val ssh = client ?: throw IllegalStateException("SSH connection is not active")
        require(remotePort in 0..65535 && targetPort in 1..65535) { "Invalid forwarding port" }
        val remoteForwarder = ssh.remotePortForwarder
        val forward = RemotePortForwarder.Forward(bindHost, remotePort)
        remoteForwarder.bind(forward, object : ConnectListener {
            override fun gotConnect(channel: Channel.Forwarded) {
                try {
                    channel.confirm()
                    relay(channel, Socket(targetHost, targetPort))
                } catch (throwable: Throwable) {
                    Log.e(TAG, "Remote forwarding connection failed", throwable)
                    // If the target socket cannot be opened, the forwarded channel is closed so
                    // the remote peer is not left waiting.
                    closeQuietly(channel)
                }
            }
        })
        // bind stores the bound port in forward, so a remotePort of 0 is keyed by the port that the
        // server picked.
        remoteForwarders[forward.port] = RemoteForwardHandle(remoteForwarder, forward)
        return forward.port
    }

    /**
     * Asks the server to stop listening and ignores any failure. A port that is not in the map is
     * a no-op.
     */
    fun stopRemoteForward(remotePort: Int) {
        remoteForwarders.remove(remotePort)?.let { handle ->
            runCatching { handle.forwarder.cancel(handle.binding) }
        }
    }

    fun activeRemoteForwards(): Set<Int> = remoteForwarders.keys

    /**
     * The steps run in this order: raise closing so background threads fall silent, stop all
     * forwards, then close the shell, session, target client and finally the bastion that carries
     * the target's transport. Every close ignores its own failure.
     */
    fun disconnect() {
        closing.set(true)
        outputThread?.interrupt()
        localForwarders.values.forEach(::closeForwarder)
        localForwarders.clear()
        remoteForwarders.values.forEach { handle -> runCatching { handle.forwarder.cancel(handle.binding) } }
        remoteForwarders.clear()
        closeQuietly(shell)
        closeQuietly(session)
        closeQuietly(client)
        closeQuietly(bastionClient)
        shell = null
        session = null
        client = null
        bastionClient = null
    }

    private fun closeQuietly(closeable: AutoCloseable?) {
        runCatching { closeable?.close() }
    }

    private fun closeForwarder(forwarder: LocalPortForwarder) {
        runCatching { forwarder.close() }
    }

    /**
     * Two threads per forwarded connection, one for each direction. Each thread closes the input
     * and output of its own direction when copying ends.
     */
    private fun relay(channel: Channel.Forwarded, socket: Socket) {
        Thread { copy(channel.inputStream, socket.getOutputStream()) }.start()
        Thread { copy(socket.inputStream, channel.outputStream) }.start()
    }

    private fun copy(input: InputStream, output: OutputStream) {
        runCatching {
            input.use { source ->
                // StreamCopier flushes after each read, so a reply is not held in the channel's buffer.
                output.use { target -> StreamCopier(source, target, LoggerFactory.DEFAULT).copy() }
            }
        }
    }

    /**
     * loadKeys takes a file path, so the content URI's bytes are copied into a temporary file in
     * the app cache. If the resolver returns no stream, the method throws
     * IllegalArgumentException.
     */
    private fun copyKeyToCache(uri: Uri, context: Context): File {
        val output = File.createTempFile("belneno-key-", ".pem", context.cacheDir)
        context.contentResolver.openInputStream(uri)?.use { input ->
            output.outputStream().use { stream -> input.copyTo(stream) }
        } ?: throw IllegalArgumentException("Unable to read private key")
        output.deleteOnExit()
        return output
    }

    /**
     * Pairs the forwarder with the Forward that holds the bound port, which cancel needs.
     */
    private data class RemoteForwardHandle(
        val forwarder: RemotePortForwarder,
        val binding: RemotePortForwarder.Forward
    )

    companion object {
        private const val TAG = "BelneNo.SshConnection"

        // Once per process, drop the platform "BC" provider and let SSHJ register its own BouncyCastle.
        private val securityProviderLock = Any()
        private var androidProviderConfigured = false

        /**
         * The flag is checked and set under the lock, so the provider setup runs once even when
         * connects overlap. Each call then returns a new client with the default configuration.
         */
        private fun newSshClient(): SSHClient {
            synchronized(securityProviderLock) {
                if (!androidProviderConfigured) {
                    Security.removeProvider("BC")
                    SecurityUtils.setRegisterBouncyCastle(true)
                    SecurityUtils.setSecurityProvider(null)
                    androidProviderConfigured = true
                }
            }
            return SSHClient(DefaultConfig())
        }
    }
}
