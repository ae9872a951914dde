/*
 * One saved SSH target with optional password, key reference and bastion hop; both ports are
 * strings defaulting to "22".
 */
package com.belneno.android

data class SshSession(
    val name: String,
    val host: String,
    val user: String,
    val port: String = "22",
    val group: String = "All sessions",
    val connected: Boolean = false,
    val password: String? = null,
    val privateKeyUri: String? = null,
    val bastionHost: String? = null,
    val bastionUser: String? = null,
    val bastionPort: String = "22",
    val bastionPassword: String? = null
)
