/*
 * Pairs imported sessions with their passwords, keyed by credential key strings.
 */
package com.belneno.android

data class RestoredSessions(
    val sessions: List<SshSession>,
    val passwords: Map<String, String>,
)
