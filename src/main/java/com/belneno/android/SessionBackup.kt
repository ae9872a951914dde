/*
 * Turns saved sessions and their stored passwords into a password-encrypted text backup, and back
 * again. export gathers each session's fields plus any stored session and bastion passwords into a
 * JSON payload. It encrypts that payload with AES-GCM under a PBKDF2 key made from the backup
 * password, and wraps salt, IV and ciphertext in a Base64 JSON envelope. import reverses that
 * path, rebuilding sessions and returning the passwords keyed by credentialKey rather than storing
 * them.
 */
package com.belneno.android

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object SessionBackup {
    private const val VERSION = 1
    private const val KEY_BITS = 256
    /**
     * PBKDF2 round count used by both export and import when deriving the key; the envelope also
     * records it.
     */
    private const val ITERATIONS = 120_000

    fun export(sessions: List<SshSession>, credentials: CredentialStore, password: CharArray): String {
        require(password.isNotEmpty()) { "Backup password is required" }
        val payload = JSONObject().put("version", VERSION).put("sessions", JSONArray())
        for (session in sessions) {
            val item = JSONObject()
                .put("name", session.name)
                .put("host", session.host)
                .put("user", session.user)
                .put("port", session.port)
                .put("group", session.group)
                .put("privateKeyUri", session.privateKeyUri)
                .put("bastionHost", session.bastionHost)
                .put("bastionUser", session.bastionUser)
                .put("bastionPort", session.bastionPort)
            // A password is added only when the store returns a non-null one; otherwise the item
            // has no password field.
            credentials.loadPassword(session)?.let { item.put("password", it) }
            // Bastion passwords are looked up only for sessions whose bastion host is non-blank.
            if (!session.bastionHost.isNullOrBlank()) {
                credentials.loadPassword(bastionCredentialSession(session))?.let { item.put("bastionPassword", it) }
            }
            payload.getJSONArray("sessions").put(item)
        }
        // Each export uses a fresh random salt and 12-byte GCM nonce, so two backups with the same
        // password get different keys and ciphertexts.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag makes decryption of an altered file, or decryption with a wrong
        // password, fail in doFinal instead of yielding garbage.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
        val plaintext = payload.toString().toByteArray(StandardCharsets.UTF_8)
        // Salt, IV and round count are stored in the clear beside the ciphertext, because import
        // needs the salt and IV to rebuild the key and cipher.
        return JSONObject()
            .put("format", "belneno-backup")
            .put("version", VERSION)
            .put("iterations", ITERATIONS)
            .put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("data", Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP))
            .toString()
    }

    fun import(raw: String, password: CharArray): RestoredSessions {
        val envelope = JSONObject(raw)
        // Rejects any JSON lacking this format marker before any key derivation or decryption.
        require(envelope.optString("format") == "belneno-backup") { "Invalid BelneNo backup" }
        val salt = Base64.decode(envelope.getString("salt"), Base64.NO_WRAP)
        val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
        val ciphertext = Base64.decode(envelope.getString("data"), Base64.NO_WRAP)
        // doFinal throws when the tag check fails, so a wrong password ends the import with an
        // exception and no partial result.
        val payload = JSONObject(String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8))
        val sessions = mutableListOf<SshSession>()
        val passwords = mutableMapOf<String, String>()
        val items = payload.getJSONArray("sessions")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            // Null fields were dropped by put on export, so optString falls back here: a missing
            // port becomes "22" and a missing bastion host becomes null.
            val session = SshSession(
                name = item.getString("name"),
                host = item.getString("host"),
                user = item.getString("user"),
                port = item.optString("port", "22"),
                group = item.optString("group", "All sessions"),
                privateKeyUri = item.optString("privateKeyUri", null),
                bastionHost = item.optString("bastionHost", null),
                bastionUser = item.optString("bastionUser", null),
                bastionPort = item.optString("bastionPort", "22"),
            )
            sessions.add(session)
            // Passwords are keyed by credentialKey; for example, user admin, host h1 and port 22
            // give admin@h1:22. Two sessions with the same triple share one entry, and the later
            // one wins.
            item.optString("password", null)?.let { passwords[credentialKey(session)] = it }
            item.optString("bastionPassword", null)?.let {
                passwords[credentialKey(bastionCredentialSession(session))] = it
            }
        }
        return RestoredSessions(sessions, passwords)
    }

    /**
     * Only user, host and port form the key; name and group play no part.
     */
    fun credentialKey(session: SshSession): String = "${session.user}@${session.host}:${session.port}"

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)
        try {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
        } finally {
            // Runs even if the factory throws, wiping the spec's own copy of the password; the
            // caller's array is left untouched.
            spec.clearPassword()
        }
    }
}
