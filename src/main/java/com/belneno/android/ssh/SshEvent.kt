/*
 * Events of an SSH session's lifecycle and output, including an unrecognized host key with its
 * fingerprint.
 */
package com.belneno.android.ssh

sealed interface SshEvent {
    data object Connecting : SshEvent
    data object Connected : SshEvent
    data object Disconnected : SshEvent
    data class HostKeyUnknown(val host: String, val port: Int, val fingerprint: String) : SshEvent
    data class Output(val text: String) : SshEvent
    data class Error(val message: String) : SshEvent
}
