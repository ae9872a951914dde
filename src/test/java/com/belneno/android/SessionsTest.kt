/*
 * Robolectric tests for the session list, the add, edit and delete form, and encrypted backup
 * export and import. They check results both on screen and in the real SessionStore and
 * CredentialStore, including the shared-preferences files behind them.
 */
package com.belneno.android

import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsTest : AppTest() {
    /**
     * A getter builds a new store on every access, so each read sees what the app has written
     * since.
     */
    private val store get() = SessionStore(context)
    private val credentials get() = CredentialStore(context)

    @Test
    fun listsSavedSessionsUnderTheirGroups() {
        // The second session passes port "2222" positionally and has no group, so both the "Work"
        // heading and "All sessions" are expected.
        store.save(listOf(SshSession("Web", "web.example", "deploy", group = "Work"), SshSession("Pi", "pi.local", "pi", "2222")))
        launch()
        compose.onNodeWithText("Work").assertExists()
        compose.onNodeWithText("All sessions").assertExists()
        compose.onNodeWithText("deploy@web.example:22").assertExists()
        compose.onNodeWithText("pi@pi.local:2222").assertExists()
    }

    @Test
    fun addsEditsAndDeletesSessions() {
        launch()
        click("Add")
        type("Name", "Box")
        type("User", "root")
        click("Save")
        // The first Save has no host, so the required-fields message appears and nothing is saved.
        compose.onNodeWithText("Name, host and user are required").assertExists()
        type("Host", "box.lan")
        type("Password", "hunter2")
        type("Bastion host", "jump.lan")
        type("Bastion user", "gate")
        type("Bastion password", "open")
        click("Save")
        compose.onNodeWithText("root@box.lan:22").assertExists()

        compose.onNodeWithContentDescription("Edit").performClick()
        type("Port", "2200")
        click("Save")
        // Relaunching shows that the new port 2200 was persisted, not just displayed.
        launch()
        compose.onNodeWithText("root@box.lan:2200").assertExists()
        val saved = store.load().single()
        assertEquals("jump.lan", saved.bastionHost)
        assertEquals("hunter2", credentials.loadPassword(saved))
        assertEquals("open", credentials.loadPassword(bastionCredentialSession(saved)))
        // No value in the sessions preferences may contain the password text, so passwords must
        // live only in the credential store.
        assertTrue(context.getSharedPreferences("belneno_sessions", 0).all.values.none { "hunter2" in it.toString() })

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Box").assertDoesNotExist()
        assertTrue(store.load().isEmpty())
        // Deleting a session also removes its stored password.
        assertNull(credentials.loadPassword(saved))
    }

    @Test
    fun exportsAndImportsAnEncryptedBackup() {
        val web = SshSession("Web", "web.example", "deploy", bastionHost = "jump", bastionUser = "gate")
        store.save(listOf(web))
        credentials.savePassword(web, "s3cret")
        credentials.savePassword(bastionCredentialSession(web), "gatepw")
        launch()
        click("Export")
        click("OK")
        // Pressing OK with an empty backup password reports the error before any file is picked.
        compose.onNodeWithText("Backup password is required").assertExists()
        click("Export")
        type("Backup password", "backup-pw")
        click("OK")
        // The file is created inside a fresh temp directory and handed back as the answer to the
        // save picker.
        val file = File(createTempDirectory().toFile(), "backup.json")
        pick(Uri.fromFile(file))
        compose.onNodeWithText("Exported 1 sessions").assertExists()
        // The written file must contain the marker "belneno-backup".
        assertTrue(file.readText().contains("belneno-backup"))

        // commit writes synchronously, so the relaunch below starts with no sessions and no
        // passwords.
        listOf("belneno_sessions", "belneno_credentials").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        launch()
        compose.onNodeWithText("Web").assertDoesNotExist()
        click("Import")
        pick(Uri.fromFile(file))
        type("Backup password", "wrong")
        click("OK")
        // A wrong password fails with a message, and nothing is imported.
        compose.onNodeWithText("Import failed: wrong password or damaged backup").assertExists()
        click("Import")
        pick(Uri.fromFile(file))
        type("Backup password", "backup-pw")
        click("OK")
        compose.onNodeWithText("deploy@web.example:22").assertExists()
        // The imported list must equal the original session, and both passwords must come back.
        assertEquals(listOf(web), store.load())
        assertEquals("s3cret", credentials.loadPassword(web))
        assertEquals("gatepw", credentials.loadPassword(bastionCredentialSession(web)))
    }
}
