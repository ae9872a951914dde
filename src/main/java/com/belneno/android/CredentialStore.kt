package com.belneno.android

import android.content.Context

/**
 * The sessions' passwords, kept apart from SessionStore and keyed by SessionBackup.credentialKey.
 */
class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("belneno_credentials", Context.MODE_PRIVATE)

    fun loadPassword(session: SshSession): String? =
        preferences.getString(SessionBackup.credentialKey(session), null)

    fun savePassword(session: SshSession, password: String?) =
        savePassword(SessionBackup.credentialKey(session), password)

    /**
     * A null or empty password removes the stored one.
     */
    fun savePassword(key: String, password: String?) {
        preferences.edit().apply {
            if (password.isNullOrEmpty()) remove(key) else putString(key, password)
        }.apply()
    }
}

/**
 * The session of a bastion host, whose credential key holds the bastion password.
 */
fun bastionCredentialSession(session: SshSession): SshSession = SshSession(
    name = session.name,
    host = session.bastionHost.orEmpty(),
    user = session.bastionUser.orEmpty(),
    port = session.bastionPort,
)
