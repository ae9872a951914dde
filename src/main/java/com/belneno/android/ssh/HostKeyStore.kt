/*
 * Remembers one accepted host key fingerprint per host and port, so that a server's key can be
 * checked against the stored fingerprint.
 */
package com.belneno.android.ssh

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.PublicKey

class HostKeyStore(context: Context) {
    private val preferences = context.getSharedPreferences("belneno_host_keys", Context.MODE_PRIVATE)

    fun fingerprint(key: PublicKey): String {
        // SHA-256 gives 32 bytes, which Base64 without line breaks turns into a 44-character
        // string.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.encoded)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    fun isTrusted(host: String, port: Int, fingerprint: String): Boolean {
        // A host never trusted reads as null and never matches; trust overwrites any earlier
        // fingerprint for that host and port.
        return preferences.getString(key(host, port), null) == fingerprint
    }

    fun trust(host: String, port: Int, fingerprint: String) {
        preferences.edit().putString(key(host, port), fingerprint).apply()
    }

    private fun key(host: String, port: Int) = "$host:$port"
}
