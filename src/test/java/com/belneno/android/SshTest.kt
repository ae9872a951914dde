/*
 * End-to-end tests that drive the terminal, SFTP and forwarding screens against in-process SSH
 * servers on loopback ports chosen by the OS. All servers share one temp directory as their file
 * system and accept one generated RSA client key or a per-server password. Each test saves a
 * session, launches the app, trusts each host-key prompt and waits for "<name>: Connected" before
 * using a screen. Every server started by a test is stopped after it.
 */
package com.belneno.android

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives the terminal, SFTP and forwards screens against Apache MINA SSHD servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class SshTest : AppTest() {
    /**
     * Served as the file-system root by every server, so files written here are what SFTP lists.
     */
    private val root = createTempDirectory().toFile()
    /**
     * A single 2048-bit key pair for all tests. Public-key login succeeds only when the offered
     * key's encoded bytes equal its public half.
     */
    private val clientKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val servers = mutableListOf<SshServer>()

    private fun server(password: String, sftp: SftpSubsystemFactory = SftpSubsystemFactory()): SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        // Port 0 lets the OS choose a free port, which the tests read back through ssh.port after
        // start.
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        // Any user name is accepted, and only the exact password passes.
        setPasswordAuthenticator { _, given, _ -> given == password }
        setPublickeyAuthenticator { _, key, _ -> key.encoded.contentEquals(clientKey.public.encoded) }
        shellFactory = InteractiveProcessShellFactory.INSTANCE
        subsystemFactories = listOf(sftp)
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        start()
        // Recorded so that stopServers can stop it after the test.
        servers += this
    }

    @After
    fun stopServers() = servers.forEach { it.stop(true) }

    /**
     * The stored session list is replaced by this single session, and the password may be null.
     */
    private fun saveSession(session: SshSession, password: String?) {
        SessionStore(context).save(listOf(session))
        CredentialStore(context).savePassword(session, password)
    }

    private fun openAndTrust(name: String, hostKeys: Int = 1) {
        click(name)
        // Each server generates its own host key, so a route through a bastion raises two Trust
        // prompts.
        repeat(hostKeys) {
            waitFor("Trust")
            click("Trust")
        }
        waitFor("$name: Connected")
    }

    @Test
    fun terminalTrustsHostKeyRunsCommandsAndSnippets() {
        val ssh = server("pw")
        saveSession(SshSession("Shell", "127.0.0.1", "me", ssh.port.toString()), "pw")
        launch()
        click("Shell")
        // The first prompt shows a SHA-256 fingerprint. Rejecting it leaves the session
        // disconnected, and Reconnect prompts again because nothing was trusted.
        waitFor("SHA-256", substring = true)
        click("Reject")
        waitFor("Shell: Disconnected")
        click("Reconnect")
        waitFor("Trust")
        click("Trust")
        waitFor("Shell: Connected")

        // The shell turns $((6*7)) into 42 and $COLUMNS into the pty width. "ab42cd" therefore
        // appears only in the command's output, never in the echoed input.
        type("Command", "echo ab\$((6*7))cd\$COLUMNS")
        click("Send")
        waitFor("ab42cd", substring = true)
        // Reads the digits after "ab42cd" from the single matching node's semantics text, for
        // example "ab42cd57" gives 57.
        val columns = Regex("ab42cd(\\d+)").find(compose.onAllNodes(hasText("ab42cd", true)).fetchSemanticsNodes()
            .single().config.toString())!!.groupValues[1].toInt()
        assertNotEquals("the terminal's own width reaches the pty", 80, columns)
        // printf wraps the "s" in bold-on and reset escapes. "esc" can appear as one run only if
        // those sequences are removed from the output.
        type("Command", "printf 'e\\033[1ms\\033[0mc\\n'")
        click("Send")
        waitFor("esc", substring = true)

        click("Add snippet")
        click("Add")
        // An empty snippet form is refused with a message.
        compose.onNodeWithText("Name and command are required").assertExists()
        type("Snippet name", "Sum")
        type("Snippet command", "echo sn\$((2+3))ip")
        click("Add")
        click("Sum")
        waitFor("sn5ip", substring = true)
        // The added snippet is persisted through SnippetStore.
        assertEquals(listOf(CommandSnippet("Sum", "echo sn\$((2+3))ip")), SnippetStore(context).load())

        pressBack()
        waitFor("me@127.0.0.1:${ssh.port}")
        // Leaving the terminal must end the server-side session within 10 seconds.
        compose.waitUntil(10_000) { ssh.activeSessions.isEmpty() }
    }

    @Test
    fun connectsWithPrivateKeyPickedInTheForm() {
        // The password is never sent, so only the picked key can log in.
        val ssh = server("unused")
        // Writes the test key pair as an OpenSSH private key with comment "test" and no encryption
        // context.
        val keyFile = File(root, "id_rsa").apply { outputStream().use { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(clientKey, "test", null, it) } }
        launch()
        click("Add")
        type("Name", "Keyed")
        type("Host", "127.0.0.1")
        type("User", "me")
        type("Port", ssh.port.toString())
        click("Pick key")
        pick(Uri.fromFile(keyFile))
        click("Save")
        openAndTrust("Keyed")
    }

    @Test
    fun connectsThroughBastion() {
        val target = server("pw")
        val bastion = server("gatepw")
        // Both the target and the bastion listen on loopback. The bastion port is stored as a
        // string, like the session port.
        val session = SshSession("Inner", "127.0.0.1", "me", target.port.toString(), bastionHost = "127.0.0.1", bastionUser = "gate", bastionPort = bastion.port.toString())
        saveSession(session, "pw")
        CredentialStore(context).savePassword(bastionCredentialSession(session), "gatepw")
        launch()
        openAndTrust("Inner", hostKeys = 2)
        // Exactly one session on the bastion shows that the connection passed through it.
        assertEquals(1, bastion.activeSessions.size)
    }

    @Test
    fun sftpBrowsesEditsTransfersAndManagesFiles() {
        File(root, "docs").mkdir()
        File(root, "docs/notes.txt").writeText("hello")
        File(root, "zeta.txt").writeText("z")
        // The server holds the first read of zeta.txt until the test lets it go.
        val zetaRead = CountDownLatch(1)
        // Counted down when the server closes its handle for zeta.txt, after the held read has
        // been released.
        val zetaClosed = CountDownLatch(1)
        val sftp = SftpSubsystemFactory().apply {
            addSftpEventListener(object : SftpEventListener {
                override fun reading(session: ServerSession, remoteHandle: String, localHandle: FileHandle, offset: Long, data: ByteArray, dataOffset: Int, dataLen: Int) {
                    // Blocks the server's read of zeta.txt until the test counts zetaRead down.
                    if (localHandle.file.endsWith("zeta.txt")) zetaRead.await()
                }
                override fun closed(session: ServerSession, remoteHandle: String, localHandle: Handle, thrown: Throwable?) {
                    if (localHandle.file.endsWith("zeta.txt")) zetaClosed.countDown()
                }
            })
        }
        val ssh = server("pw", sftp)
        saveSession(SshSession("Files", "127.0.0.1", "me", ssh.port.toString()), "pw")
        launch()
        openAndTrust("Files")
        click("SFTP")
        waitFor("docs")
        val names = compose.onAllNodes(hasText("DIR") or hasText("FILE")).fetchSemanticsNodes().map { it.config.toString() }
        // Rows are taken from nodes labelled DIR or FILE, and the directory docs must come before
        // the file zeta.txt.
        assertTrue("folders first", names[0].contains("docs") && names[1].contains("zeta.txt"))

        click("zeta.txt")
        // The zeta.txt preview stays on "Loading…" because the server holds the read.
        waitFor("Loading…")
        click("Close")
        click("docs")
        waitFor("notes.txt")
        click("notes.txt")
        waitFor("hello")
        zetaRead.countDown()
        // Releasing the read after notes.txt is shown lets the stale zeta.txt result arrive. The
        // sleep gives it time to reach the UI before the check.
        assertTrue(zetaClosed.await(10, TimeUnit.SECONDS))
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("hello").assertExists("a late preview of another file doesn't replace this one")
        // The editor field is found by its current content "hello" and replaced with "changed".
        type("hello", "changed")
        click("Save")
        waitFor("Saved notes.txt")
        assertEquals("changed", File(root, "docs/notes.txt").readText())

        val downloaded = File(createTempDirectory().toFile(), "copy.txt")
        click("Download")
        pick(Uri.fromFile(downloaded))
        waitFor("Downloaded notes.txt")
        assertEquals("changed", downloaded.readText())

        val local = File(createTempDirectory().toFile(), "up.txt").apply { writeText("uploaded") }
        click("Upload")
        pick(Uri.fromFile(local))
        waitFor("Uploaded up.txt")
        // Uploads go into the directory being browsed, here docs.
        assertEquals("uploaded", File(root, "docs/up.txt").readText())

        click("New folder")
        type("Name", "sub")
        click("OK")
        waitFor("sub")
        assertTrue(File(root, "docs/sub").isDirectory)
        // Directories are listed first, so the first Rename button belongs to sub.
        compose.onAllNodesWithContentDescription("Rename")[0].performSemanticsAction(SemanticsActions.OnClick)
        type("Name", "sub2")
        click("OK")
        waitFor("sub2")
        assertTrue(File(root, "docs/sub2").isDirectory)
        // sub2 is still the first entry, so the first Delete button removes it after confirmation.
        compose.onAllNodesWithContentDescription("Delete")[0].performSemanticsAction(SemanticsActions.OnClick)
        click("Confirm delete")
        waitFor("Deleted sub2")
        assertFalse(File(root, "docs/sub2").exists())

        click("Up")
        waitFor("zeta.txt")
        // docs is removed on disk while it is still listed, so opening it must report a listing
        // failure.
        File(root, "docs").deleteRecursively()
        click("docs")
        waitFor("Listing failed", substring = true)
    }

    @Test
    fun forwardsLocalAndRemotePorts() {
        // A loopback echo server with backlog 50. Each accepted socket copies its input back on
        // its own thread, and once the socket is closed the accept failure is swallowed and the
        // loop ends.
        val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!echo.isClosed) runCatching { echo.accept() }.onSuccess { s -> thread { s.use { it.getInputStream().copyTo(it.getOutputStream()) } } }
        }
        val ssh = server("pw")
        saveSession(SshSession("Fwd", "127.0.0.1", "me", ssh.port.toString()), "pw")
        launch()
        openAndTrust("Fwd")
        click("Forwards")
        // A non-numeric port is rejected before any forward starts.
        type("Local port", "x")
        click("Start local forward")
        compose.onNodeWithText("Ports must be numbers").assertExists()

        // Runs the same round trip once for a local forward and once for a remote forward, each
        // with its own pair of field labels.
        for ((kind, labels) in listOf("Local" to ("Local port" to "Remote port"), "Remote" to ("Server port" to "Target port"))) {
            // Asks the OS for a free port and releases it, so the forward can bind that port.
            val port = freePort()
            type(labels.first, port.toString())
            type(labels.second, echo.localPort.toString())
            click("Start ${kind.lowercase()} forward")
            waitFor("$kind $port started")
            // Data sent to the forwarded port must reach the echo server and come back.
            assertEquals("ping", roundTrip(port))
            click("Stop ${kind.lowercase()} $port")
            // Stopping a forward removes its Stop button.
            compose.onNodeWithText("Stop ${kind.lowercase()} $port").assertDoesNotExist()
        }
        echo.close()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Sends one line and reads one line back, waiting at most 10 seconds. readLine drops the
     * newline, so a working forward returns "ping".
     */
    private fun roundTrip(port: Int) = Socket("127.0.0.1", port).use { socket ->
        socket.soTimeout = 10_000
        socket.getOutputStream().apply { write("ping\n".toByteArray()); flush() }
        socket.getInputStream().bufferedReader().readLine()
    }
}
